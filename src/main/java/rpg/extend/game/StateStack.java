/*
 * Fixed-capacity int stack with no bounds checks; top is the index of the last pushed value and -1
 * means empty.
 */
package rpg.extend.game;

class StateStack {
    private int[] data;
    private int top;

    public StateStack(int size) {
        this.data = new int[size];
        clear();
    }

    public final int pop() {
        return this.data[(this.top--)];
    }

    public final void push(int value) {
        this.data[(++this.top)] = value;
    }

    public final void clear() {
        this.top = -1;
    }
}
