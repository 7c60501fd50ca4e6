/*
 * Holds three int stacks, for values, frames and jumps, and hands drawing and relayout to its
 * MenuPanel. init must run before any push, because it allocates each stack with room for ten
 * entries and then pushes 0 onto each. Peeks return 0 on an empty stack, pops only lower the top
 * index, and a push onto a full stack throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

public final class ScriptStack extends EventAdapter {
	private MenuPanel renderer;

	public int[] valueStack;

	public int valueTop;

	public int[] frameStack;

	public int frameTop;

	public int[] jumpStack;

	public int jumpTop;

	public ScriptStack(GameScreen parent) {
		renderer = new MenuPanel(parent, this);
	}

	public final void init() {
		renderer.init();

		valueStack = new int[10];
		frameStack = new int[10];
		jumpStack = new int[10];
		pushValue(0);
		pushFrame(0);
		pushJump(0);
	}

	public final void onResize() {
		renderer.relayout();
	}

	public final void show() {
	}

	public final void hide() {
	}

	public final int peekValue() {
		if (valueTop > 0) {
			return valueStack[valueTop - 1];
		}
		return 0;
	}

	public final int peekFrame() {
		if (frameTop > 0) {
			return frameStack[frameTop - 1];
		}
		return 0;
	}

	public final int peekJump() {
		if (jumpTop > 0) {
			return jumpStack[jumpTop - 1];
		}
		return 0;
	}

	public final void pushValue(int value) {
		valueStack[valueTop++] = value;
	}

	public final void popValue() {
		valueTop--;
	}

	public final void pushFrame(int value) {
		frameStack[frameTop++] = value;
	}

	public final void popFrame() {
		frameTop--;
	}

	public final void pushJump(int value) {
		jumpStack[jumpTop++] = value;
	}

	public final void popJump() {
		jumpTop--;
	}

	public final void render() {
		renderer.paintMenu();
	}

	public final MenuPanel getRenderer() {
		return renderer;
	}
}
