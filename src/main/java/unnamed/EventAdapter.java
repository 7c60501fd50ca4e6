/*
 * Base class whose lifecycle, key, pointer, invalidate and resize hooks all do nothing, so
 * subclasses such as ScriptStack override only what they need.
 */
package unnamed;

public class EventAdapter
{
	protected void init()
	{
	}

	protected void show()
	{
	}

	protected void hide()
	{
	}

	public void onCommand(int keyCode)
	{
	}

	public void onKeyPressed(int keyCode)
	{
	}

	public void onKeyReleased(int keyCode)
	{
	}

	public void onKeyHeld(int keyCode)
	{
	}

	public void onKeyRepeated(int keyCode)
	{
	}

	public void onPointerPressed(int x, int y)
	{
	}

	public void onPointerDragged(int x, int y)
	{
	}

	public void onPointerReleased(int x, int y)
	{
	}

	public void invalidate(boolean allow)
	{
	}

	public void onResize()
	{
	}
}
