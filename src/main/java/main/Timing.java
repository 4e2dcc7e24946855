package main;

public final class Timing {
	static int delay = 10000; // Wait 10 seconds for next check
	static int period = 10000;
}
