package ValdaTra;

// Cosine of each whole degree, scaled by 10000
class CosTable
{

/**
 * The index is the degree, from 0 to 359.
 */
static int[] cosTable = new int[360];

static {
  for (int i = 0; i < cosTable.length; i++) {
    cosTable[i] = (int) Math.floor(Math.cos(Math.toRadians(i)) * 10000 + 0.5);
  }
}
}
