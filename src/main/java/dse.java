/**
 * One light ray of DS_BackLight: the steps of a line from (0,0) and what renderRays carries along
 * it.
 */
class dse
{
   int als; // step where the ray first owns a pixel
   int ali; // x offset back to the previous pixel
   int alo; // y offset back to the previous pixel

   int[] ala; // x of each step
   int[] ale; // y of each step
   int[] alg; // light factor
   int[] alf; // background weight
   int[] alp; // colour carried along the ray
   int[] alw; // 1 where the ray owns the step's pixel
   int[] alz; // count of later rays that took the step's pixel over

   dse(int mls)
   {
      ala = new int[mls];
      ale = new int[mls];
      alg = new int[mls];
      alf = new int[mls];
      alp = new int[mls];
      alw = new int[mls];
      alz = new int[mls];
   }
}
