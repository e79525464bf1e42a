/*
 * Lets a thread register Hook callbacks that another thread can fire later. Hooks sit in a
 * per-thread ArrayList stored in a LongHash keyed by thread id. autoHook, given the current time,
 * runs each hook whose deadline has passed and then reschedules it. beginLongOperation sets a
 * deadline when given a timeout, hookThreadActions sets one for all of a thread's hooks, and
 * endLongOperation or register clear it. Locks go in the order map, thread list, hook, and
 * autoHook holds all three while calling hook().
 */
package inform.agent;

import inform.adt.collections.LongHash;

import java.util.ArrayList;

public class ActionHooks
{
	/**
	 * Same time unit as hookThreadActions, which uses System.currentTimeMillis; 2280000 ms is 38
	 * minutes.
	 */
	public static final int MAX_LONG_TIMEOUT = 2280000;

	/**
	 * maxThreadDuration compares ordinals, so the declaration order sets the ranking.
	 */
	public enum Duration
	{
		NORMAL, // no long operation in progress
		LONG, // timeout up to MAX_LONG_TIMEOUT
		VERY_LONG // timeout above MAX_LONG_TIMEOUT
	}

	public static abstract class Hook
	{
		private final String who;
		/**
		 * Volatile because beginLongOperation writes it and maxThreadDuration reads it without the
		 * hook's lock.
		 */
		private volatile Duration duration = Duration.NORMAL;
		/**
		 * Long.MAX_VALUE means no call is due; guarded by the hook's monitor.
		 */
		private long autohookTime;
		protected int hooked;
		protected String cause;

		public Hook(String who)
		{
			this.who = who;
		}

		/**
		 * A timeout of exactly 2280000 yields LONG and 2280001 yields VERY_LONG; a timeout of 0
		 * sets no deadline but still marks the operation LONG.
		 */
		public void beginLongOperation(long time, long timeout)
		{
			if (timeout > 0)
				setAutohookTime(time + timeout, "timeout");
			// Timeouts above MAX_LONG_TIMEOUT count as very long
			duration = timeout > MAX_LONG_TIMEOUT ? Duration.VERY_LONG : Duration.LONG;
		}

		public synchronized void endLongOperation()
		{
			duration = Duration.NORMAL;
			// Also cancels a deadline set by hookThreadActions or by a reschedule in autoHook.
			if (autohookTime != Long.MAX_VALUE)
				setAutohookTime(Long.MAX_VALUE, null);
		}

		protected abstract void hook() throws Throwable;

		protected synchronized void setAutohookTime(long time, String cause)
		{
			this.cause = cause;
			autohookTime = time;
		}
	}

	private static class ThreadHooks extends ArrayList<Hook> implements
	        LongHash.Entry
	{
		private final long id;
		private final String name;

		public ThreadHooks(Thread t)
		{
			id = t.getId();
			name = t.getName();
		}

		@Override
		public long key()
		{
			return id;
		}

		@Override
		public boolean equals(Object o)
		{
			return o == this || o instanceof ThreadHooks
			        && ((ThreadHooks) o).id == id;
		}
	}

	private static final LongHash<ThreadHooks> threadsHooks = new LongHash<ThreadHooks>();

	public static void register(Hook hook)
	{
		// Resetting under the hook's lock cancels any pending deadline and zeroes the call count
		// before the hook is listed.
		synchronized (hook)
		{
			hook.autohookTime = Long.MAX_VALUE;
			hook.hooked = 0;
		}
		ThreadHooks hooks = threadHooks();
		synchronized (hooks)
		{
			hooks.add(hook);
		}
	}

	private static ThreadHooks threadHooks()
	{
		Thread thread = Thread.currentThread();
		long threadId = thread.getId();
		ThreadHooks hooks;
		synchronized (threadsHooks)
		{
			hooks = threadsHooks.get(threadId);
			if (hooks == null)
			{
				hooks = new ThreadHooks(thread);
				threadsHooks.add(hooks);
			}
		}
		return hooks;
	}

	public static void unregister(Hook hook)
	{
		ThreadHooks hooks = threadHooks();
		synchronized (hooks)
		{
			// Removes one occurrence, so a hook registered twice needs two calls.
			if (!hooks.remove(hook))
				throw new IllegalArgumentException("Hook \"" + hook
				        + "\" not registered for thread "
				        + Thread.currentThread());
		}
		// Only this thread adds to its list, so an emptied list stays empty while its entry is
		// dropped from the map.
		if (hooks.isEmpty())
			synchronized (threadsHooks)
			{
				threadsHooks.remove(hooks.id);
			}
	}

	public static void hookThreadActions(long threadId, String cause)
	{
		Core.logger.debug("Hook thread [{}]", threadId);
		ThreadHooks hooks;
		synchronized (threadsHooks)
		{
			hooks = threadsHooks.get(threadId);
			// A thread with no registered hooks is ignored.
			if (hooks == null)
				return;
		}
		// hooks fire on the next autoHook pass after 3 seconds
		final long autohookTime = System.currentTimeMillis() + 3000L;
		synchronized (hooks)
		{
			for (Hook h : hooks)
				h.setAutohookTime(autohookTime, cause);
		}
	}

	public static Duration maxThreadDuration(long threadId)
	{
		ThreadHooks hooks;
		synchronized (threadsHooks)
		{
			hooks = threadsHooks.get(threadId);
		}
		if (hooks == null)
			return Duration.NORMAL;
		synchronized (hooks)
		{
			Duration max = Duration.NORMAL;
			for (Hook h : hooks)
			{
				Duration d = h.duration;
				if (d.ordinal() > max.ordinal())
					max = d;
			}
			return max;
		}
	}

	public static void autoHook(final long time)
	{
		synchronized (threadsHooks)
		{
			for (ThreadHooks hooks : threadsHooks)
				synchronized (hooks)
				{
					// Logs once per thread per pass, on its first due hook.
					boolean notified = false;
					for (Hook h : hooks)
						try
						{
							synchronized (h)
							{
								if (time < h.autohookTime)
									continue;
								if (!notified)
								{
									notified = true;
									Core.logger.info("AutoHooks({},{})",
									        hooks.name, h.who);
								}
								h.hook();
								// When hook() throws, these two updates are skipped, so the
								// deadline stays past and the hook runs again on the next pass.
								h.hooked++;
								// hook again in a minute if still registered
								h.autohookTime = time + 60000L;
							}
						}
						catch (Throwable e)
						{
							Core.logger.error("AutoHooks->hook", e);
						}
				}
		}
	}
}
