/*
 * Counts failed logins per user id in a shared hash and derives a growing wait from them.
 * failedLogin records attempts, isBlocked reports whether the last one came too soon after the one
 * before, and successLogin resets the counters. The hash is guarded by its own lock, and each Info
 * by its own monitor.
 */
package inform.agent.net;

import inform.adt.collections.DoubleHash;

public class LoginController
{
	/**
	 * The wait after try n is n times INC_PAUSE_TIME ms, capped at MAX_PAUSE_TIME: 1 s, then 2 s,
	 * up to 10 s from the tenth try on.
	 */
	public static final long MAX_PAUSE_TIME = 10000;
	public static final long INC_PAUSE_TIME = 1000;

	enum Result {Success, Failed, Obsolete};

	public static void successLogin(double userId)
	{
		Info info;
		synchronized (logins)
		{
			info = logins.get(userId);
		}
		if (info != null)
			info.clear();
	}

	/**
	 * The first failure only creates the entry. A new Info holds result Success, so the next call
	 * with a different result clears it first, and waits therefore start from the third failure of
	 * one kind.
	 */
	public static void failedLogin(double userId, Result result)
	{
		Info info;
		synchronized (logins)
		{
			info = logins.get(userId);
			if (info == null)
			{
				info = new Info(userId);
				synchronized (logins)
				{
					logins.add(info);
				}
				return;	// первый проба входа - просто запоминаем с intTimeout = 1сек
			}
		}
		info.newTry(result);
	}

	public static String isBlocked(double userId)
	{
		Info info;
		synchronized (logins)
		{
			info = logins.get(userId);
		}
		if (info == null)
			return null;
		else
			return info.isBlocked();
	}

	private static class Info implements DoubleHash.Entry
	{
		final double  userId;
		int tryCount;
		int denyCount;
		int totalDenyCount;
		long lastTime;
		Result result;

		Info(double userId)
		{
			this.userId = userId;
			this.tryCount = 1; // первая проба входа
			this.denyCount = 0;
			this.result = Result.Success; // предыдущий результат - удачный вход с правильным паролем
			this.lastTime = System.currentTimeMillis();
		}

		/**
		 * Example: with tryCount 3 and lastTime T, a try at T+2500 falls inside the 3000 ms pause,
		 * so denyCount becomes 1 and tryCount 4, and isBlocked then reports until lastTime plus
		 * 4000. A try after the pause sets denyCount to 0, which unblocks at once.
		 */
		synchronized void newTry(Result result)
		{
			if (this.result != result)
			{
				clear();
				this.result = result;
			}
			if (tryCount > 0)
			{
				long time = System.currentTimeMillis();
				long pause = tryCount * INC_PAUSE_TIME;
				if (pause > MAX_PAUSE_TIME) pause = MAX_PAUSE_TIME;
				long nextTime = lastTime + pause;
				if (time > nextTime)
					denyCount = 0;
				else
				{
					denyCount++;
					totalDenyCount++;
				}
			}
			tryCount++;
			lastTime = System.currentTimeMillis();
		}

		synchronized String isBlocked()
		{
			if (denyCount <= 0)
				return null;
			long time = System.currentTimeMillis();
			long pause = tryCount * INC_PAUSE_TIME;
			if (pause > MAX_PAUSE_TIME)
				pause = MAX_PAUSE_TIME;
			long nextTime = lastTime + pause;
			if (time > nextTime)
				return null;
			else
				return String.format("Попытка подбора пароля(%d раз, всего попыток подбора: %d, всего отклоненных входов: %d)", denyCount, totalDenyCount, tryCount);
		}

		/**
		 * The entry and lastTime are kept; with tryCount at 0, the next newTry skips the timing
		 * check.
		 */
		synchronized void clear()
		{
			result = Result.Success;
			tryCount = 0;
			denyCount = 0;
			totalDenyCount = 0;
		}

		public double key() { return userId; }
	}

	private static final DoubleHash<Info> logins = new DoubleHash<>();
}
