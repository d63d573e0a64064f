/*
 * Integer sine and cosine for whole degrees from one quarter-wave table of cosines scaled by 1024,
 * with 91 entries for 0 through 90 degrees. Each function finds the quadrant with angle / 90,
 * folds the angle into 0..90, applies that quadrant's sign, then multiplies by radius and shifts
 * right by 10 to remove the 1024 scale.
 */
package app.display;

public final class TrigTable {

    /**
     * Expects angle in 0..359; 360 and above fall to the default case and return 0. cos(120, r)
     * lands in quadrant 1 and returns minus the 60-degree entry, scaled.
     */
    public static int cos(int angle, int radius) {
        int value;
        switch (angle / 90) {
            case 0:
                value = sinTable[angle];
                break;
            case 1:
                value = -sinTable[180 - angle];
                break;
            case 2:
                value = -sinTable[angle - 180];
                break;
            case 3:
                value = sinTable[360 - angle];
                break;
            default:
                value = 0;
                break;
        }
        // The arithmetic shift divides by 1024 rounding toward negative infinity, so an entry of
        // 1024 returns radius unchanged.
        return value * radius >> 10;
    }

    /**
     * Reads the same table at the complementary angle, since the sine of a equals the cosine of 90
     * - a; sin(30, r) reads entry 60.
     */
    public static int sin(int angle, int radius) {
        int value;
        switch (angle / 90) {
            case 0:
                value = sinTable[90 - angle];
                break;
            case 1:
                value = sinTable[angle - 90];
                break;
            case 2:
                value = -sinTable[270 - angle];
                break;
            case 3:
                value = -sinTable[angle - 270];
                break;
            default:
                value = 0;
                break;
        }
        return value * radius >> 10;
    }
    /** Cosine of 0..90 degrees, scaled by 1024 */
    private static int[] sinTable = {
        1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1002, 998, 994,
        989, 984, 979, 974, 968, 962, 956, 949, 943, 935, 928, 920, 912, 904, 896, 887, 878,
        868, 859, 849, 839, 828, 818, 807, 796, 784, 773, 761, 749, 737, 724, 711, 698, 685,
        672, 658, 644, 630, 616, 602, 587, 573, 558, 543, 527, 512, 496, 481, 465, 449, 433,
        416, 400, 384, 367, 350, 333, 316, 299, 282, 265, 248, 230, 213, 195, 178, 160, 143,
        125, 107, 89, 71, 54, 36, 18, 0
    };

    static {
        // Tan Table
        int[] tanTable = {
            0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218,
            236, 255, 274, 294, 313, 333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544,
            568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890, 922, 955, 989,
            1024, 1060, 1098, 1137, 1178, 1220, 1265, 1311, 1359, 1409, 1462, 1518, 1577,
            1639, 1704, 1774, 1847, 1926, 2010, 2100, 2196, 2300, 2412, 2534, 2668, 2813,
            2974, 3152, 3349, 3571, 3822, 4107, 4435, 4818, 5268, 5807, 6465, 7286, 8340,
            9743, 11704, 14644, 19539, 29324, 58665
        };
    }
}
