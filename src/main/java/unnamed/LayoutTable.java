/*
 * Holds shared integer tables of two to five entries each as interface constants. Most are
 * literals, and five come from static helpers that run once, in declaration order, while the
 * interface is initialised. Only the array references are final, so writing an element changes it
 * for every reader.
 */
package unnamed;

public interface LayoutTable {
    /**
     * Interface fields are implicitly public, static and final. Equal contents, such as layoutAe
     * and layoutAf, are still distinct array objects, so == between them is false.
     */
    int[] layoutA = {80, 20, 20, 20};
    int[] layoutB = {20, 20, 20, 20};
    int[] layoutC = {20, 65, 110, 105, 140};
    int[] layoutD = {2, 35, 69, 104, 120};
    int[] layoutE = {0, 24, 47, 70, 94, 118, 142};
    int[] layoutF = {10, 97, 54, -24, 130};
    int[] layoutG = {60, 58, 62, 78, 90};
    /**
     * Filled by initLayoutH while the interface initialises; the result is a new three-element
     * array.
     */
    int[] layoutH = initLayoutH();
    int[] layoutI = {102, 80, 100};
    int[] layoutJ = {6, 3, 6, 16};
    int[] layoutK = {30, 140, 80};
    int[] layoutL = {115, 140, 60};
    int[] layoutM = {113, 30, 60};
    int[] layoutN = {6, 12, 6, 6};
    int[] layoutO = {20, 136, 80};
    int[] layoutP = {110, 70, 80};
    int[] layoutQ = {6, 6, 6, 17};
    int[] layoutR = {8, 138, 30};
    int[] layoutS = {4, 2, 2, 4};
    int[] layoutT = {41, 138, 155};
    int[] layoutU = {7, 5, 5, 25};
    int[] layoutV = {4, 2, 2, 20};
    int[] layoutW = {20, 110, 26};
    int[] layoutX = {3, 3, 3, 6};
    int[] layoutY = {50, 110, 130};
    int[] layoutZ = {5, 140, 55};
    int[] layoutCapA = {4, 4, 4, 6};
    int[] layoutCapB = {65, 140, 125};
    int[] layoutCapC = {90, 75, 55};
    int[] layoutCapD = {5, 5, 5, 25};
    int[] layoutCapE = {95, 75, 55};
    int[] layoutCapF = {5, 5, 5, 25};
    int[] layoutCapG = {50, 155, 80};
    int[] layoutCapH = {18, 4, 4, 6};
    int[] layoutCapI = {16, 15, 16, 15};
    int[] layoutCapJ = {70, 155};
    int[] layoutCapK = {10, 10, 10, 10};
    int[] layoutCapL = {8, 8, 8, 8};
    int[] layoutCapM = {68, 106, 28};
    int[] layoutCapN = {4, 0, 0, 14};
    int[] layoutCapO = {100, 106, 100};
    int[] layoutCapP = {16, 8, 16, 14};
    int[] layoutCapQ = {8, 8, 8, 8};
    int[] layoutCapR = {15, 156, 80};
    int[] layoutCapS = {8, 8, 8, 8};
    int[] layoutCapT = {105, 65, 80};
    int[] layoutCapU = {8, 8, 8, 8};
    int[] layoutCapV = {8, 8, 8, 8};
    int[] layoutCapW = {8, 8, 8, 8};
    int[] layoutCapX = {45, 136, 148};
    int[] layoutCapY = {8, 8, 8, 8};
    int[] layoutCapZ = {12, 136, 32};
    int[] layoutAa = {5, 5, 5, 5};
    int[] layoutAb = {10, 55, 100};
    int[] layoutAc = {7, 160, 28};
    int[] layoutAd = {36, 160, 168};
    int[] layoutAe = {140, 160};
    int[] layoutAf = {140, 160};
    int[] layoutAg = {100, 80};
    /**
     * Comes from initLayoutAh, which returns a new {20, 146, 60}.
     */
    int[] layoutAh = initLayoutAh();
    int[] layoutAi = {90, 96, 85};
    int[] layoutAj = {8, 8, 8, 8};
    int[] layoutAk = {8, 8, 8, 16};
    int[] layoutAl = {156, 184};
    int[] layoutAm = {140, 100};
    int[] layoutAn = {8, 8, 8, 8};
    int[] layoutAo = {150, 180};
    int[] layoutAp = {148, 140};
    int[] layoutAq = {8, 8, 8, 8};
    int[] layoutAr = {12, 8, 8, 8};
    int[] layoutAs = {50, 72, 40, 60};
    int[] layoutAt = {20, 146, 80};
    int[] layoutAu = {110, 66, 60};
    int[] layoutAv = {8, 8, 8, 8};
    int[] layoutAw = {8, 8, 8, 16};
    int[] layoutAx = {30, 146, 80};
    int[] layoutAy = {120, 66, 60};
    int[] layoutAz = {8, 8, 8, 8};
    int[] layoutAaCap = {8, 8, 8, 16};
    int[] layoutABCap = {156, 184};
    int[] layoutACCap = {140, 100};
    int[] layoutADCap = {8, 8, 8, 8};
    int[] layoutAECap = {20, 136, 80};
    int[] layoutAFCap = {8, 8, 8, 8};
    int[] layoutAGCap = {156, 184};
    int[] layoutAHCap = {140, 100};
    int[] layoutAICap = {8, 8, 8, 8};
    int[] layoutAJCap = {10, 146, 100};
    int[] layoutAKCap = {115, 56, 85};
    int[] layoutALCap = {8, 8, 8, 8};
    int[] layoutAMCap = {8, 8, 8, 16};
    int[] layoutANCap = {156, 184};
    int[] layoutAOCap = {140, 100};
    int[] layoutAPCap = {8, 8, 8, 8};
    int[] layoutAQCap = {5, 148, 140};
    int[] layoutARCap = {150, 148, 45};
    int[] layoutASCap = {8, 8, 8, 8};
    int[] layoutATCap = {12, 8, 8, 8};
    int[] layoutAUCap = {50, 55, 40, 60};
    int[] layoutAVCap = {156, 184};
    int[] layoutAWCap = {140, 100};
    int[] layoutAXCap = {8, 8, 8, 8};
    /**
     * layoutAYCap is the same array object as layoutAVCap, not a copy, so a write through either
     * name is seen through the other.
     */
    int[] layoutAYCap = initLayoutAYCap();
    int[] layoutAZCap = {140, 100};
    int[] layoutBa = {8, 8, 8, 8};
    int[] layoutBb = {20, 65, 110};
    int[] layoutBc = {15, 156, 80};
    int[] layoutBd = initLayoutBd();
    int[] layoutBe = {16, 8, 8, 20};
    int[] layoutBf = {140, 184};
    int[] layoutBg = {8, 8, 8, 16};
    int[] layoutBh = {120, 110};
    int[] layoutBi = initLayoutBi();
    int[] layoutBj = {140, 140};
    int[] layoutBk = {156, 184};
    int[] layoutBl = {8, 8, 8, 16};
    int[] layoutBm = {60, 70, 120};
    int[] layoutBn = {8, 8, 8, 16};

    /**
     * Called once from the initialiser of layoutH. It returns a fresh array, and the local array
     * built beside it never leaves the method.
     */
    static int[] initLayoutH() {
        int[] spare = {6, 6, 6, 16};
        return new int[] {5, 140, 95};
    }

    static int[] initLayoutAh() {
        int[] spare = {8, 8, 8, 16};
        return new int[] {20, 146, 60};
    }

    /**
     * Returns the existing layoutAVCap rather than a new array. This works only because
     * layoutAVCap is declared, and so initialised, before layoutAYCap; moved below it, this would
     * return null, since a static field read before its initialiser runs still holds its default.
     */
    static int[] initLayoutAYCap() {
        int[] spare = {20, 136, 80};
        int[] spare2 = {8, 8, 8, 8};
        return layoutAVCap;
    }

    /**
     * Called once for layoutBd; returns a new {105, 65, 80}, the same values as layoutCapT but a
     * separate array.
     */
    static int[] initLayoutBd() {
        int[] spare = {8, 8, 8, 8};
        return new int[] {105, 65, 80};
    }

    /**
     * Called once for layoutBi; returns a new two-element array.
     */
    static int[] initLayoutBi() {
        int[] spare = {8, 8, 8, 16};
        return new int[] {160, 190};
    }
}
