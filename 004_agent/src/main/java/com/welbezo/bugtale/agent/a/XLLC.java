/*
 * Maps a logging system number and that system's level number onto a common rank from 0 to 5, and
 * filters by a minimum rank set through icmll. c does the mapping, sl applies the threshold, and
 * iVLL accepts exactly the ranks 0 to 5. The name and descriptor constants describe c and sl in
 * bytecode form.
 */
package com.welbezo.bugtale.agent.a;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class XLLC
{
	public static final String CLASS_INTERNAL_NAME = Type.getInternalName(XLLC.class);
	
	public static final String C_METHOD_NAME = "c";
	public static final String C_METHOD_DESC = "(II)I";
	
	public static final String SL_METHOD_NAME = "sl";
	public static final String SL_METHOD_DESC = "(II)Z";

	public static final int FINEST_LOG_LEVEL = 0;
	public static final int MIN_LOG_LEVEL_NOT_SUPPORTED = -1;

	/**
	 * Shared threshold read by sl; it starts at 0, so every mapped rank passes until icmll raises
	 * it.
	 */
	private static int minLevel = 0;
	
	/**
	 * Unknown system numbers, and unknown levels within a system, all map to rank 0.
	 */
	public static int c(int systemNumber, int levelNumber)
	{
		switch (systemNumber)
		{
			case 1:
				switch (levelNumber)
				{
					case 1:
						return 0;
					case 2:
						return 1;
					case 3:
						return 2;
					case 4:
						return 3;
					case 5:
						return 4;
					case 6:
						return 5;
					default:
						return 0;
				}
			// Systems 4 and 5 use the same table, folding 300, 400 and 500 into rank 0.
			case 4:
				switch (levelNumber)
				{
					case 300:
						return 0;
					case 400:
						return 0;
					case 500:
						return 0;
					case 700:
						return 1;
					case 800:
						return 2;
					case 900:
						return 3;
					case 1000:
						return 4;
					default:
						return 0;
				}
			// Levels 1 and 2 share rank 0, and levels 7 and 8 share rank 5.
			case 3:
				switch (levelNumber)
				{
					case 1:
						return 0;
					case 2:
						return 0;
					case 3:
						return 1;
					case 4:
						return 2;
					case 5:
						return 3;
					case 6:
						return 4;
					case 7:
						return 5;
					case 8:
						return 5;
					default:
						return 0;
				}
			// This table runs backwards: a smaller level number gives a higher rank, with 1 giving
			// 4.
			case 2:
				switch (levelNumber)
				{
					case 1:
						return 4;
					case 2:
						return 3;
					case 3:
						return 2;
					case 4:
						return 1;
					default:
						return 0;
				}
			case 5:
				switch (levelNumber)
				{
					case 300:
						return 0;
					case 400:
						return 0;
					case 500:
						return 0;
					case 700:
						return 1;
					case 800:
						return 2;
					case 900:
						return 3;
					case 1000:
						return 4;
					default:
						return 0;
				}
			// Systems 6 and 11 share toSeverityRank.
			case 6:
				return toSeverityRank(levelNumber);
			case 11:
				return toSeverityRank(levelNumber);
			case 7:
				switch (levelNumber)
				{
					case 5000:
						return 0;
					case 10000:
						return 1;
					case 20000:
						return 2;
					case 30000:
						return 3;
					case 40000:
						return 4;
					case 50000:
						return 5;
					default:
						return 0;
				}
			// Same steps as system 7 but with no entry for 50000.
			case 8:
				switch (levelNumber)
				{
					case 5000:
						return 0;
					case 10000:
						return 1;
					case 20000:
						return 2;
					case 30000:
						return 3;
					case 40000:
						return 4;
					default:
						return 0;
				}
			case 9:
				switch (levelNumber)
				{
					case 0:
						return 0;
					case 10:
						return 1;
					case 20:
						return 2;
					case 30:
						return 3;
					case 40:
						return 4;
					default:
						return 0;
				}
			case 10:
				switch (levelNumber)
				{
					case 0:
						return 0;
					case 1:
						return 1;
					case 2:
						return 2;
					case 3:
						return 3;
					case 4:
						return 4;
					default:
						return 0;
				}
		}

		return 0;
	}

	public static void icmll(int level)
	{
		minLevel = level;
	}

	public static boolean sl(int systemNumber, int levelNumber)
	{
		// A level number of -1 bypasses the threshold and always passes.
		if (levelNumber == -1)
		{
			return true;
		}

		// E.g. sl(4, 800) maps to rank 2, so it passes with minLevel 2 but not with 3. An unmapped
		// level gets rank 0 and passes only when minLevel is 0 or lower.
		int rank = c(systemNumber, levelNumber);

		if (rank >= minLevel)
		{
			return true;
		}

		return false;
	}

	public static boolean iVLL(int level)
	{
		switch (level)
		{
			case 0:
				return true;
			case 1:
				return true;
			case 2:
				return true;
			case 3:
				return true;
			case 4:
				return true;
			case 5:
				return true;
		}

		return false;
	}

	private static int toSeverityRank(int levelNumber)
	{
		// Larger level numbers give lower ranks, from 100 at rank 5 down to 600 at rank 0; any
		// other number gives 0.
		switch (levelNumber)
		{
			case 200:
				return 4;
			case 300:
				return 3;
			case 400:
				return 2;
			case 500:
				return 1;
			case 600:
				return 0;
			case 100:
				return 5;
		}

		return 0;
	}
}
