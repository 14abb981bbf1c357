package net.runelite.client;

import java.util.Arrays;

/**
 * Stand-in for the game client, which is outside code that is not rebuilt here. It only shows
 * which Java the launcher ended on and that the arguments arrived intact.
 */
public final class RuneLite
{
	public static void main(String[] args)
	{
		System.out.println("Client started on Java " + System.getProperty("java.version") + " with "
			+ Arrays.toString(args));
	}
}
