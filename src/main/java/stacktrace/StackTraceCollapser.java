/*
 * Shortens stack traces by finding runs of frames that repeat back to back and keeping at most
 * repeatLimit copies of each run. collapseRepeats finds runs by remembering where each frame last
 * appeared, and isRepeatingSequence checks that the block starting there matches the one ahead.
 * filter returns the shorter array only when something was removed.
 */
package stacktrace;

import java.util.HashMap;
import java.util.Map;

public class StackTraceCollapser
        implements StackTraceFilter {

    /**
     * With the default of 1, only the first occurrence of a run is kept; 0 or less has the same
     * effect.
     */
    private final int repeatLimit;

    public StackTraceCollapser() {
        this(1);
    }

    public StackTraceCollapser(int repeatLimit) {
        this.repeatLimit = repeatLimit;
    }

    @Override
    public StackTraceElement[] filter(StackTraceElement[] elements) {
        StackTraceElement[] collapsed = collapseRepeats(elements, repeatLimit);
        // When nothing was removed, the original array is returned rather than a copy.
        if (collapsed.length < elements.length) {
            return collapsed;
        }
        return elements;
    }

    // Checks whether the frames starting at start2 repeat the frames between start1 and start2.
    private static boolean isRepeatingSequence(StackTraceElement[] elements, int start1, int start2) {
        int length = start2 - start1;
        // The candidate repeat has to fit inside the array, or it cannot count.
        if (start2 + length > elements.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (!elements[start1 + i].equals(elements[start2 + i])) {
                return false;
            }
        }
        return true;
    }

    // Drops consecutive repetitions of a frame sequence beyond repeatLimit occurrences.
    private static StackTraceElement[] collapseRepeats(StackTraceElement[] elements, int repeatLimit) {
        Map<StackTraceElement, Integer> lastSeen = new HashMap<>();
        StackTraceElement[] result = new StackTraceElement[elements.length];
        int resultLength = 0;
        int repeatCount = 1;

        int index = 0;
        while (index < elements.length) {
            StackTraceElement element = elements[index];
            int elementIndex = index;
            Integer previousIndex = lastSeen.get(element);
            // Example with limit 1: for A,B,A,B,A,B,C the first A,B is kept, and the next two A,B
            // blocks are each skipped as length-2 repeats, giving A,B,C.
            if (previousIndex != null && isRepeatingSequence(elements, previousIndex, index)) {
                int sequenceLength = index - previousIndex;
                if (repeatCount < repeatLimit) {
                    System.arraycopy(elements, index, result, resultLength, sequenceLength);
                    resultLength += sequenceLength;
                    repeatCount++;
                }
                index += sequenceLength;
            } else {
                result[resultLength++] = elements[index];
                repeatCount = 1;
                index++;
            }
            // The run's start is recorded even when the run is skipped, so the next check compares
            // against the adjacent block.
            lastSeen.put(element, elementIndex);
        }

        StackTraceElement[] trimmed = new StackTraceElement[resultLength];
        System.arraycopy(result, 0, trimmed, 0, resultLength);
        return trimmed;
    }
}
