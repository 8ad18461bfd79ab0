package ValdaTra;

// Sine of each whole degree, scaled by 10000
class SinTable
{

/**
 * The index is the degree, from 0 to 359.
 */
static int[] sinTable = new int[360];

static {
  for (int i = 0; i < sinTable.length; i++) {
    sinTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 10000 + 0.5);
  }
}
}
