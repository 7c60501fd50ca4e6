package unnamed;

public class EventAdapter
{
	protected void init()
	{
	}

	protected void activate()
	{
	}

	protected void deactivate()
	{
	}

	public void onKeyRelease(int keyCode)
	{
	}

	public void onKeyPress(int keyCode)
	{
	}

	public void onLeft(int keyCode)
	{
	}

	public void onKeyRepeat(int keyCode)
	{
	}

	public void onGameAction(int keyCode)
	{
	}

	public void onPointerPress(int x, int y)
	{
	}

	public void onPointerMove(int x, int y)
	{
	}

	public void onPointerRelease(int x, int y)
	{
	}

	public void setAllowed(boolean allow)
	{
	}

	public void onReset()
	{
	}
}
