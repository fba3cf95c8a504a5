/**
 * One light ray of DS_BackLight: the steps of a line from (0,0) and what renderRays carries along
 * it.
 */
class Ray
{
   int start; // step where the ray first owns a pixel
   int prevDx; // x offset back to the previous pixel
   int prevDy; // y offset back to the previous pixel

   int[] x; // x of each step
   int[] y; // y of each step
   int[] light; // light factor
   int[] weight; // background weight
   int[] color; // colour carried along the ray
   int[] owns; // 1 where the ray owns the step's pixel
   int[] takenOver; // count of later rays that took the step's pixel over

   /**
    * Every array gets length mls, one slot per step, so any step index below mls is valid in all
    * seven arrays.
    */
   Ray(int mls)
   {
      x = new int[mls];
      y = new int[mls];
      light = new int[mls];
      weight = new int[mls];
      color = new int[mls];
      owns = new int[mls];
      takenOver = new int[mls];
   }
}
