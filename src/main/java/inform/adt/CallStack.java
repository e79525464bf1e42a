package inform.adt;

public class CallStack {
    public static String getCurrentMethodName(int stackOffset) {
        // Skip the frames of the stack capture and of this class
        stackOffset=stackOffset+3;
        final StackTraceElement[] stack = Thread.getAllStackTraces().get(Thread.currentThread());

        // Answers null when the stack is shorter than the requested depth.
        return (stack != null && stack.length > stackOffset) ?
                String.format("%s.%s",stack[stackOffset].getClassName(), stack[stackOffset].getMethodName()) : null;
    }

    public static String getCurrentMethodName() {
        return getCurrentMethodName(0);
    }
}
