/*
 * Runs a turn-based settlement game on a hex map and draws it on a MIDP canvas. Terrain comes from
 * a seeded diamond-square height map and lives in parallel per-cell byte arrays, indexed
 * [row][column], that every method reads and writes through static fields. Key presses go through
 * handleKey, which acts on the UI mode held in `state`. Ending a turn runs advanceTurn, which
 * updates cells, resources and messages and then rebuilds the route distances. The constructor
 * must run first so that images, texts and layout exist; startLevel or loadGame then fills the
 * map, showNotify starts a half-second repaint timer, and hideNotify quicksaves and stops it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class HexMapCanvas
	extends BaseCanvas
{

	/**
	 * Sound index that the timer task plays once when pendingSoundTicks is positive; handleKey
	 * sets 0 for occupants 1 and 2 and 1 for occupant 7.
	 */
	byte pendingSound;
	private static int cursorX = 0;
	private static int cursorY = 0;
	private static int cameraX = 0;
	private static int cameraY = 0;
	/**
	 * Terrain kind per cell, [y][x]. Values 11 and up are building kinds: buildingCosts and
	 * texts[6] are indexed by kind minus 11, and paint draws every kind of 11 or more as tile 11
	 * on the overview.
	 */
	private static byte terrain[][] = null;
	private static byte occupants[][] = null;
	/**
	 * Bits 0 to 5 mark built routes, one bit per hex direction; a finished route sets a bit on
	 * both of its cells. Bit 6 (0x40) is the highlight set by setCellHighlight, which changes the
	 * worker step in buildingRules.
	 */
	private static byte cellFlags[][] = null;
	/**
	 * Workers assigned to each cell. Every change goes through setCellAmount or adjustCellAmount,
	 * so that playerStats[1] stays equal to the sum of this array.
	 */
	private static byte cellAmounts[][] = null;
	/**
	 * Route distance per cell, rebuilt by computeDistances. It runs from 0 to 8, and 9 means the
	 * cell was not reached; callers test `>= 9` to double construction work and `< 9` to enable
	 * item 6.
	 */
	private static byte distanceMap[][] = null;
	// Scratch distances used only while computeDistances runs
	private static byte edgeDistances[][] = null;
	/**
	 * Tally of finished buildings per kind (index = terrain kind minus 11), with the total in slot
	 * 10. advanceTurn clears it and recounts it every turn, so it holds only the last completed
	 * turn.
	 */
	private static byte counts[] = null;
	/**
	 * Multi-purpose cell value whose meaning depends on the occupant or terrain: remaining work
	 * for sites and one-off jobs, growth for terrain 1, 2, 5 and 10, the chosen direction for
	 * occupant 11, and crop level for occupant 9.
	 */
	private static byte cellValues[][] = null;
	/**
	 * UI mode: 0 map, 1 cell action menu, 2 overview map, 3 building list, 4 direction picker, 5
	 * message reader, 6 placing the first settlement, 7 construction detail, 8 occupant detail, 9
	 * status screen.
	 */
	private static int state = 0;
	private static int listSelection = 0;
	private static int subSelection = 0;
	/**
	 * The values from here to panelWidth are screen metrics that sizeChanged derives from the
	 * screen size and the image sizes, in text lines or pixels.
	 */
	private static int messageY = 0;
	private static int messageLines = 0;
	private static int infoPanelY = 0;
	private static int panelLines = 0;
	private static int scrollLines = 0;

	private static int maxOverviewRows = 0;
	private static int panelColumns = 0;
	private static int panelRows = 0;
	private static int panelWidth = 0;
	private static Font font = null;
	private static Image images[] = null;
	private static boolean panelOnRight = false;
	private static int halfRowsVisible = 0;
	private static int halfColsVisible = 0;
	/**
	 * Blink counter that paint advances by 12 and wraps: 0, 12, 24, then 36 is reset to 0. Items
	 * drawn only when the value is below 12 therefore appear on one paint in three.
	 */
	private static int animFrame = 0;
	/**
	 * The timer repaints only while this is true and clears it each time. handleKey sets it on
	 * every key, and paint sets it again while a message is waiting or the overview is open, so
	 * blinking continues.
	 */
	private static boolean repaintFlag = true;
	/**
	 * Game counters. [0] is a score moved by moraleDrift, events and the influence target; [1] is
	 * total workers; [2] is workload 0-8; [3] is the month 0-11; [7] is the sum of ratings; [8] is
	 * turns played; [9] is the rating 0-9; [14] is the difficulty row of levelTable; [15] is the
	 * lowest rating seen.
	 */
	private static int playerStats[] = null;
	private static int panelInsetY = 0;
	private static int panelInsetX = 0;
	private static int overviewInsetY = 0;
	private static int overviewInsetX = 0;
	private static int overviewTileHeight = 0;
	private static int overviewTileWidth = 0;
	private static int overviewRowStep = 0;
	private static int cellWidth = 0;
	private static int cellHeight = 0;
	private static int panelTileWidth = 0;
	private static int panelTileHeight = 0;
	private static int tileWidth = 0;
	private static int visibleRadiusX = 0;
	private static int visibleRadiusY = 0;
	private static int rowPixelHeight = 0;
	private static int rowStagger = 0;
	private static int unitWidth = 0;
	private static int unitHeight = 0;
	private static int topBarHeight = 0;
	private static int arrowWidth = 0;
	private static int arrowHeight = 0;
	private static int arrowInsetX = 0;
	/**
	 * Each shortage warning in advanceTurn is shown once and aborts that end-turn attempt. A
	 * second attempt goes ahead, and the flags are cleared only after a turn completes.
	 */
	private static boolean foodWarned = false;
	private static boolean stoneWarned = false;
	private static boolean woodWarned = false;
	private static byte cellThreat[][] = null;
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static int keyCodes[] = null;
	private static String keyLabels[] = null;
	/**
	 * Row per building kind (terrain kind minus 11). Column 0 is the work units to build, doubled
	 * when the site's distance is 9 or more. Columns 1 and 2 are charged to resources[4] and
	 * resources[5] on the first turn of construction; a demolition refunds half of each.
	 */
	private static final byte buildingCosts[][] = {
		{
			24, 20, 6
		}, {
			20, 22, 4
		}, {
			20, 16, 10
		}, {
			16, 16, 3
		}, {
			24, 20, 12
		}, {
			48, 54, 24
		}, {
			60, 70, 50
		}, {
			12, 11, 5
		}, {
			60, 50, 120
		}, {
			60, 85, 90
		}
	};
	/**
	 * Row per occupant code. Columns 0 and 1 are the worker step with and without highlight, 2 is
	 * the statDeltas slot that receives output, 3 is output per step, 4 and 5 are the worker
	 * maxima, and 6 and 7 are the work total for one-off jobs. Example: occupant 1, highlighted,
	 * with 10 workers yields 2*10/5 = 4 into slot 4.
	 */
	private static final byte buildingRules[][] = {
		{
			0, 0, 0, 0, 0, 0, 0, 0
		}, {
			5, 8, 4, 2, 20, 16, 0, 0
		}, {
			2, 4, 4, 1, 2, 4, 0, 0
		}, {
			2, 2, 0, 0, 8, 8, 8, 8
		}, {
			4, 4, 0, 0, 8, 8, 8, 8
		}, {
			3, 5, 3, 3, 3, 5, 0, 0
		}, {
			1, 1, 0, 0, 1, 1, 0, 0
		}, {
			3, 4, 5, 2, 3, 4, 0, 0
		}, {
			2, 4, 3, 3, 2, 4, 0, 0
		}, {
			2, 2, 3, 60, 2, 2, 0, 0
		}, {
			1, 2, 0, 0, 1, 2, 15, 30
		}, {
			1, 1, 0, 0, 1, 1, 0, 0
		}, {
			1, 1, 0, 0, 1, 1, 0, 0
		}, {
			5, 5, 0, 0, 20, 20, 20, 20
		}, {
			2, 2, 6, 60, 2, 2, 0, 0
		}
	};
	/**
	 * Row per terrain kind 1 to 9 (index kind minus 1). Column 0 is the worker preview for a
	 * route, and column 1 is the per-turn cost taken from resources[5]. calcDamage averages the
	 * row of the cell and the row of its neighbour.
	 */
	private static final byte unitDamage[][] = {
		{
			14, 6
		}, {
			10, 5
		}, {
			8, 4
		}, {
			6, 3
		}, {
			6, 3
		}, {
			18, 8
		}, {
			30, 16
		}, {
			40, 20
		}, {
			4, 3
		}
	};
	/**
	 * Number of strings in each text group. loadTexts slices the flat list in this order, so the
	 * groups hold 186 strings in total and the file must supply at least that many.
	 */
	private static final byte stringGroupSizes[] = {
		20, 23, 10, 9, 14, 10, 10, 6, 13, 5, 
		66
	};
	private static String hintTop = "";
	private static String hintBottom = "";
	private static int textBaseline = 0;
	private static int menuScroll = 0;
	private static int menuCount = 0;
	private static int menuItems[] = null;
	private static boolean menuEnabled[] = null;
	private static String texts[][] = null;
	private static String messageText = null;
	private static int resources[] = null;
	private static int statDeltas[] = null;
	/**
	 * Added to playerStats[0] each turn, indexed by the workload playerStats[2] (0 to 8). Light
	 * workloads raise the score and heavy ones lower it.
	 */
	private static final int moraleDrift[] = {
		1500, 1200, 800, 300, 0, -300, -1000, -1800, -3000
	};
	/**
	 * Threat ceiling for each ring around a building: adjacent, second ring, third ring. Building
	 * kind 18 doubles it.
	 */
	private static final byte threatLimit[] = {
		10, 6, 4
	};
	/**
	 * Threat added per turn for each ring while a cell is below its ceiling.
	 */
	private static final byte threatGrowth[] = {
		6, 3, 2
	};
	/**
	 * Threat change from a random event: slot 0 at its centre, slots 1 to 3 for the three rings
	 * outward.
	 */
	private static final byte threatDecay[] = {
		-24, -18, -13, -8
	};
	/**
	 * Row per difficulty (playerStats[14]). Column 0 is the capacity factor in updateStats, column
	 * 1 the number of event rolls per turn, and columns 2 to 4 are flat per-turn additions to
	 * resources[3], [4] and [5].
	 */
	private static final int levelTable[][] = {
		{
			24, 0, 8, 4, 2
		}, {
			20, 1, 6, 2, 1
		}, {
			16, 2, 4, 1, 0
		}, {
			14, 4, 2, 0, 0
		}
	};
	/**
	 * Offsets of the six hex neighbours, as [row parity][direction][dx, dy]; callers index with y
	 * % 2. Rows are offset, so the cells above an even row are x and x+1, while those above an odd
	 * row are x-1 and x.
	 */
	private static final byte hexNeighbors[][][] = {
		{
			{
				0, -1
			}, {
				1, -1
			}, {
				1, 0
			}, {
				1, 1
			}, {
				0, 1
			}, {
				-1, 0
			}
		}, {
			{
				-1, -1
			}, {
				0, -1
			}, {
				1, 0
			}, {
				0, 1
			}, {
				-1, 1
			}, {
				-1, 0
			}
		}
	};
	/**
	 * The twelve cells at hex distance two, by row parity. Loops over 18 cells use hexNeighbors
	 * for indexes 0-5 and this table for 6-17.
	 */
	private static final byte ringNeighbors[][][] = {
		{
			{
				-1, -2
			}, {
				0, -2
			}, {
				1, -2
			}, {
				2, -1
			}, {
				2, 0
			}, {
				2, 1
			}, {
				1, 2
			}, {
				0, 2
			}, {
				-1, 2
			}, {
				-1, 1
			}, 
			{
				-2, 0
			}, {
				-1, -1
			}
		}, {
			{
				-1, -2
			}, {
				0, -2
			}, {
				1, -2
			}, {
				1, -1
			}, {
				2, 0
			}, {
				1, 1
			}, {
				1, 2
			}, {
				0, 2
			}, {
				-1, 2
			}, {
				-2, 1
			}, 
			{
				-2, 0
			}, {
				-2, -1
			}
		}
	};
	/**
	 * The eighteen cells at hex distance three. Loops over 36 cells use it for indexes 18-35,
	 * after the first two rings.
	 */
	private static final byte outerNeighbors[][][] = {
		{
			{
				-1, -3
			}, {
				0, -3
			}, {
				1, -3
			}, {
				2, -3
			}, {
				2, -2
			}, {
				3, -1
			}, {
				3, 0
			}, {
				3, 1
			}, {
				2, 2
			}, {
				2, 3
			}, 
			{
				1, 3
			}, {
				0, 3
			}, {
				-1, 3
			}, {
				-2, 2
			}, {
				-2, 1
			}, {
				-3, 0
			}, {
				-2, -1
			}, {
				-2, -2
			}
		}, {
			{
				-2, -3
			}, {
				-1, -3
			}, {
				0, -3
			}, {
				1, -3
			}, {
				2, -2
			}, {
				2, -1
			}, {
				3, 0
			}, {
				2, 1
			}, {
				2, 2
			}, {
				1, 3
			}, 
			{
				0, 3
			}, {
				-1, 3
			}, {
				-2, 3
			}, {
				-2, 2
			}, {
				-3, 1
			}, {
				-3, 0
			}, {
				-3, -1
			}, {
				-2, -2
			}
		}
	};
	/**
	 * Pixel offset within a tile at which the route sprite for each direction is drawn; paint uses
	 * it for built routes, pending routes and the picker preview.
	 */
	private static int directionPixelOffsets[][] = {
		{
			0, 0
		}, {
			18, 0
		}, {
			27, 12
		}, {
			18, 23
		}, {
			0, 23
		}, {
			-9, 12
		}
	};
	private static MainCanvas controller = null;
	/**
	 * Score total from the most recent showTurnReport; handleKey submits it when the report
	 * message is confirmed.
	 */
	static int savedScore;
	private static int mapCols = 0;
	private static int mapRows = 0;
	/**
	 * Seeds for terrain generation; startLevel reads levelSeeds[level - 1], so levels run from 1
	 * to 20.
	 */
	private static final int levelSeeds[] = {
		1985301959, 1985358318, 1985191662, 1985431693, 1985100582, 1985383865, 1985218780, 1985272777, 
		1985119580, 1985067987, 1985023973, 1984985579, 1984968475, 1984942277, 1984907969, 1984891935, 
		1984824139, 1984806964, 1984776121, 1984745497
	};
	/**
	 * Head and tail of the FIFO message queue. An empty queue has both null, and popMessage keeps
	 * that true.
	 */
	private static LinkedEntry messageHead = null;
	private static LinkedEntry messageTail = null;
	private static Timer tickTimer = null;
	private static Timer secondaryTimer = null;
	byte pendingSoundTicks = 0;
	/**
	 * 1 while a game is in play; 3 when none is. Key handling runs only in phase 1, and quicksaves
	 * are skipped in phase 3.
	 */
	static byte gamePhase = 3;
	/**
	 * Work list for computeDistances. The head is the node being processed, and expandPathNode
	 * links new nodes directly after it.
	 */
	private static TileNode pathQueue = null;

	boolean autoSaved;

	/**
	 * Exceptions from initGame are printed and swallowed, so a canvas can exist without its images
	 * or texts.
	 */
	public HexMapCanvas(MainCanvas c)
	{
		autoSaved = false;
		pendingSoundTicks = 0;
		try
		{
			controller = c;
			initGame();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Queues a message wrapped to panelWidth and opens the reader at once. The weight selects what
	 * confirming it does: 0 or more jumps to (weight, count), -2 starts placing the first
	 * settlement, -10 ends the game, -12 offers count newcomers, -20 and -21 are report outcomes,
	 * and -1 is plain text.
	 */
	public final void addMessage(String text, int weight, int count)
	{
		int queueLength = 0;
		for (LinkedEntry current = messageHead; current != null; current = LinkedEntry.getNext(current))
			queueLength++;

		// Wrapping happens here, once. saveGame stores the wrapped label and loadGame wraps it
		// again, which leaves existing breaks in place.
		LinkedEntry entry = new LinkedEntry(this, wrapText(text, panelWidth), weight, count);
		if (messageTail == null)
		{
			messageTail = entry;
			messageHead = entry;
		} else
		{
			LinkedEntry.setNext(messageTail, entry);
			messageTail = entry;
		}
		openMessageList();
	}

	/**
	 * Normalises a route corner. Each of a hex's six corners is shared with neighbours, so corners
	 * 0 and 1 stay put and corners 2 to 5 step to the neighbour that owns them as slot 0 or 1. For
	 * example, corner 2 steps in direction 3 and becomes slot 0 there. The node is queued only
	 * when its level beats the stored distance.
	 */
	private static final void expandPathNode(TileNode node)
	{
		try
		{
			// Direction table for path tracing
			byte table[][] = {
				{
					-1, 0
				}, {
					-1, 1
				}, {
					3, 0
				}, {
					4, 1
				}, {
					4, 0
				}, {
					5, 1
				}
			};
			byte result = table[node.direction][0];
			if (result != -1)
			{
				// (posY + 2) % 2 picks the row parity before posY changes, so both offsets come
				// from the same row of the table.
				node.posX += hexNeighbors[(node.posY + 2) % 2][result][0];
				node.posY += hexNeighbors[(node.posY + 2) % 2][result][1];
			}
			node.direction = table[node.direction][1];
			if (!isInBounds(node.posX, node.posY))
				return;
			// Slot 0 corners are stored in distanceMap and slot 1 corners in edgeDistances, so
			// each cell holds two corner distances during the search.
			byte cost = node.direction == 0 ? distanceMap[node.posY][node.posX] : edgeDistances[node.posY][node.posX];
			// A node is kept only if it strictly improves the stored value. This ends the search
			// and lets a shorter route overwrite a longer one found earlier.
			if (cost <= node.depth)
				return;
			if (node.direction == 0)
				distanceMap[node.posY][node.posX] = node.depth;
			else
				edgeDistances[node.posY][node.posX] = node.depth;
			// Inserting after the head leaves the node being processed at the front for the caller
			// to pop.
			if (pathQueue != null)
			{
				node.next = pathQueue.next;
				pathQueue.next = node;
			} else
				pathQueue = node;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Changes one cell's workers and the total by the same amount, which keeps playerStats[1] in
	 * step with cellAmounts.
	 */
	private static final void adjustCellAmount(int amount, int x, int y)
	{
		playerStats[1] += amount;
		cellAmounts[y][x] += amount;
	}

	/**
	 * Builds distanceMap as the number of route steps from cells with terrain 17 that are not
	 * under construction. A search over hex corners follows built routes, corner distances are
	 * then folded into cells, and cells near a source get a minimum. Unreached cells keep 9.
	 */
	private void computeDistances()
	{
		try
		{
			edgeDistances = new byte[mapRows][mapCols];
			for (int y = 0; y < mapRows; y++)
			{
				for (int x = 0; x < mapCols; x++)
					edgeDistances[y][x] = distanceMap[y][x] = 9;

			}

			for (int y = 0; y < mapRows; y++)
			{
				for (int x = 0; x < mapCols; x++)
				{
					if (terrain[y][x] != 17 || occupants[y][x] == 6)
						continue;
					// Each source starts with a fresh list from all six of its corners at level 0.
					pathQueue = null;
					for (byte direction = 0; direction < 6; direction++)
						expandPathNode(new TileNode(this, x, y, direction, (byte)0));

					while (pathQueue != null)
					{
						TileNode current = pathQueue;
						byte direction = pathQueue.direction;
						if (!isInBounds(current.posX, current.posY))
						{
							popPathNode();
							continue;
						}
						// Only corners below level 8 are expanded, so stored distances never
						// exceed 8.
						if (current.depth < 8)
						{
							for (int dir = 0; dir < 6; dir++)
								if (isPathClear(current.posX, current.posY, current.direction, dir))
									expandPathNode(nextPathNode(pathQueue, dir));

						}
						popPathNode();
					}
				}
			}

			// Folds corner distances into cells. A cell's slot-0 corner is also a corner of its
			// neighbours in directions 0 and 1, so those neighbours may take its value. The cell
			// then takes the smaller of its own slot 1 and the slot 1 of the cell to its left.
			// Neighbours take the value before the cell lowers itself from slot 1.
			for (int y = 0; y < mapRows; y++)
			{
				for (int x = 0; x < mapCols; x++)
				{
					int nx = x + hexNeighbors[y % 2][0][0];
					int ny = y + hexNeighbors[y % 2][0][1];
					if (isInBounds(nx, ny) && distanceMap[ny][nx] > distanceMap[y][x])
						distanceMap[ny][nx] = distanceMap[y][x];
					if (distanceMap[y][x] > edgeDistances[y][x])
						distanceMap[y][x] = edgeDistances[y][x];
					nx = x + hexNeighbors[y % 2][1][0];
					ny = y + hexNeighbors[y % 2][1][1];
					if (isInBounds(nx, ny) && distanceMap[ny][nx] > distanceMap[y][x])
						distanceMap[ny][nx] = distanceMap[y][x];
					if (x > 0 && distanceMap[y][x] > edgeDistances[y][x - 1])
						distanceMap[y][x] = edgeDistances[y][x - 1];
				}

			}

			// Every source gives its six neighbours a distance of at most 1 and its second ring at
			// most 3, whether or not a route reaches them.
			for (int y = 0; y < mapRows; y++)
			{
				for (int x = 0; x < mapCols; x++)
				{
					if (terrain[y][x] != 17 || occupants[y][x] == 6)
						continue;
					for (int n = 0; n < 18; n++)
					{
						int nx = x + (n >= 6 ? ringNeighbors[y % 2][n - 6][0] : hexNeighbors[y % 2][n][0]);
						int ny = y + (n >= 6 ? ringNeighbors[y % 2][n - 6][1] : hexNeighbors[y % 2][n][1]);
						if (isInBounds(nx, ny) && distanceMap[ny][nx] > (n >= 6 ? 3 : 1))
							distanceMap[ny][nx] = n >= 6 ? (byte)3 : (byte)1;
					}

				}

			}

			// The scratch grid lives only during the search; other code never reads edgeDistances.
			edgeDistances = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removing a construction site (occupant 6) also returns its terrain to 9. Workers are
	 * released through setCellAmount, so the total drops as well.
	 */
	private static final void clearCell(int x, int y)
	{
		if (occupants[y][x] == 6)
			terrain[y][x] = 9;
		occupants[y][x] = 0;
		setCellAmount(0, x, y);
	}

	/**
	 * Breaks text into lines no wider than pixelWidth. Existing newlines are kept: each segment
	 * before one is wrapped recursively. Lines are then filled greedily, word by word. A break
	 * falls just after the last space that fits, so "aa bb cc" can become "aa bb \ncc", and a
	 * single word wider than the limit stays whole on its own line.
	 */
	private final String wrapText(String s, int pixelWidth)
	{
		if (s == "")
			return s;
		String s1 = "";
		int pos;
		while ((pos = s.indexOf('\n', 0)) != -1) 
		{
			s1 = s1 + wrapText(s.substring(0, pos), pixelWidth) + "\n";
			s = s.substring(pos + 1);
		}
		pos = 0;
		int length = s.length();
		while (pos < length) 
		{
			int start = pos;
			int prevEnd = pos;
			int wordCount = 0;
			do
			{
				pos = s.indexOf(' ', prevEnd);
				if (pos == -1)
					pos = length;
				wordCount++;
				if (font.substringWidth(s, start, pos - start) > pixelWidth)
				{
					// When the first word alone is too wide it is kept rather than broken, which
					// prevents an empty line and an endless loop.
					if (wordCount != 1)
						pos = prevEnd;
					break;
				}
				if (pos == length)
					break;
				prevEnd = pos + 1;
			} while (true);
			s1 = s1 + s.substring(start, pos);
			if (pos < length)
				s1 = s1 + "\n";
		}
		return s1;
	}

	/**
	 * Saves only while a game is active, so a finished game does not leave a quicksave.
	 */
	static void quickSaveIfNeeded()
	{
		if (gamePhase != 3)
			saveGame("quicksave");
	}

	private static void clearMessages()
	{
		messageHead = null;
		messageTail = null;
	}

	/**
	 * Counts newlines found after the first character and adds one, so "a\nb" gives 2 and any text
	 * without a newline gives 1.
	 */
	private static final int countLines(String s)
	{
		int lineCount = 0;
		int pos;
		for (pos = 0; pos != -1;)
		{
			pos = s.indexOf("\n", pos + 1);
			lineCount++;
		}

		return lineCount;
	}

	// Diamond-square height map
	private static final byte[][] generateHeightMap(int seed, int width, int height)
	{
		// The generator is seeded before any draw, so the same level seed leads to the same
		// sequence of draws here and in generateLevel.
		GameMidlet.setSeed(seed);
		int size;
		// Finds the smallest power of two, plus one, that covers both sizes; it must have that
		// form for halving to reach every point. For 41 by 48 the size goes 2, 4, … 64 and becomes
		// 65.
		for (size = 2; size + 1 < width || size + 1 < height; size *= 2);

		size++;
		int offset = 1;
		long total = 0L;
		int heightMap[][] = new int[size][size];
		heightMap[0][0] = GameMidlet.nextRandom() % 256 - 128;
		heightMap[0][size - 1] = GameMidlet.nextRandom() % 256 - 128;
		heightMap[size - 1][0] = GameMidlet.nextRandom() % 256 - 128;
		heightMap[size - 1][size - 1] = GameMidlet.nextRandom() % 256 - 128;
		// Jitter range. It shrinks to 80% after each halving (256, 204, 163, …), so finer detail
		// varies less.
		int roughness = 256;
		
		for (int step = size - 1; step > 1;)
		{
			int half = step / 2;
			// Diamond step: the centre of each square is the average of its four corners plus
			// jitter, clamped to the byte range.
			for (int x = 0; x < size - 1; x += step)
				for (int y = 0; y < size - 1; y += step)
				{
					int average = (heightMap[x][y] + heightMap[x + step][y] + heightMap[x][y + step] + heightMap[x + step][y + step]) / 4 + GameMidlet.nextRandom() % roughness - roughness / 2;
					if (average < -128)
						average = -128;
					if (average > 127)
						average = 127;
					heightMap[x + half][y + half] = average;
					total += average;
				}

			// Square step: points whose (x + y) / half is odd are edge midpoints. They average
			// whichever of their four axis neighbours lie on the grid, so border points use three.
			for (int x = 0; x < size; x += half)
				for (int y = 0; y < size; y += half)
					if ((x + y) / half % 2 != 0)
					{
						int sum = 0;
						int count = 0;
						if (x - half >= 0)
						{
							sum += heightMap[x - half][y];
							count++;
						}
						if (x + half < size)
						{
							sum += heightMap[x + half][y];
							count++;
						}
						if (y - half >= 0)
						{
							sum += heightMap[x][y - half];
							count++;
						}
						if (y + half < size)
						{
							sum += heightMap[x][y + half];
							count++;
						}
						int average = sum / count + GameMidlet.nextRandom() % roughness - roughness / 2;
						if (average < -128)
							average = -128;
						if (average > 127)
							average = 127;
						heightMap[x][y] = average;
						total += average;
					}

			step /= 2;
			roughness = roughness * 8 / 10;
		}

		// Every output value is shifted by this amount, which is minus the sum of all generated
		// points divided by size squared. The grid is read as [x][y] and written as [y][x].
		int offset2 = 0 - (int)(total / (size * size));
		byte buffer[][] = new byte[height][width];
		for (int x = 0; x < width; x++) 
			for (int y = 0; y < height; y++)
				buffer[y][x] = (byte)(heightMap[x][y] + (offset != 0 ? offset2 : 0));

		return buffer;
	}

	// Shows the head of the message queue
	private final void openMessageList()
	{
		if (messageHead == null)
			return;
		state = 5;
		listSelection = 0;
		menuCount = countLines(messageHead.label) - scrollLines + 1;
		if (menuCount < 1)
			menuCount = 1;
	}

	/**
	 * Runs a menu item chosen from the cell menu or by a shortcut key. enabled is the highlight
	 * flag that buildCellMenu set for the item, and it selects the worker step. Most branches
	 * change state and return. Placing an occupant, demolition (12) and viewing (23) fall through
	 * to open the detail screen for the cell.
	 */
	private void handleMenuAction(byte button)
	{
		boolean enabled = menuEnabled[button];
		switch (button)
		{
		case 0:
			return;

		case 11:
			buildBuildMenu();
			return;

		case 15:
			clearCell(cursorX, cursorY);
			state = 0;
			return;

		case 19:
			state = 2;
			return;

		case 22:
			controller.showMainMenu();
			return;

		case 12:
			// Demolition employs workers equal to half of the building's construction work. The
			// occupant then shows as 12 until advanceTurn refunds half of the materials.
			setCellAmount(buildingCosts[terrain[cursorY][cursorX] - 11][0] / 2, cursorX, cursorY);
			occupants[cursorY][cursorX] = 12;
			break;

		case 16:
			state = 0;
			advanceTurn();
			return;

		case 6:
			state = 3;
			listSelection = 0;
			// The building list shows three rows centred on menuScroll, so 1 puts item 0 in the
			// top row.
			menuScroll = 1;
			menuCount = 10;
			for (int i = 0; i < menuCount; i++)
				menuItems[i] = i;

			// The target cell's highlight is set before the kind is chosen, which fixes the worker
			// step used later.
			setCellHighlight(cursorX, cursorY, enabled);
			return;

		case 18:
			computeStatDeltas();
			updateStats();
			// The status text is built from the rating, the capped workload and the forecast stats
			// that the two calls above have just refreshed.
			String s = wrapText(texts[7][4] + " " + texts[2][playerStats[9]] + " " + texts[7][5] + " " + texts[3][Math.min(playerStats[2], 8)], screenWidth - 8);
			s = s + "\n\n" + wrapText(texts[10][39] + " " + playerStats[12] + " " + texts[10][40] + " " + playerStats[13] + " " + texts[10][41], screenWidth - 8);
			s = s + "\n\n" + wrapText(texts[10][42] + " " + playerStats[11] + " " + texts[10][43], screenWidth - 8);
			showMessage(s, false);
			state = 9;
			return;

		case 21:
			openMessageList();
			return;

		default:
			setCellHighlight(cursorX, cursorY, enabled);
			occupants[cursorY][cursorX] = button;
			// A new occupant starts with one worker step, taken from column 0 when highlighted or
			// column 1 otherwise.
			setCellAmount(buildingRules[button][enabled ? 0 : 1], cursorX, cursorY);
			break;

		case 23:
			break;
		}
		subSelection = 0;
		// Sites (occupant 6) show the building's text from group 6 and open the construction
		// detail; any other occupant shows group 4 and opens the occupant detail.
		String ss = wrapText(occupants[cursorY][cursorX] != 6 ? texts[4][occupants[cursorY][cursorX] - 1] : texts[6][terrain[cursorY][cursorX] - 11], screenWidth - 16);
		showMessage(ss, false);
		if (occupants[cursorY][cursorX] != 6)
			state = 8;
		else
			state = 7;
	}

	/**
	 * Draws a frame image as a panel `columns` by `rows` tiles in size. The whole image is drawn
	 * once, then further copies, clipped to drop their top or left margin, are shifted by whole
	 * tiles. For 1 column and 4 rows that is the full image plus three copies, tileHeight apart.
	 */
	private static void drawTiledImage(Image image, int tileWidth, int tileHeight, int columns, int rows, Graphics g, int x, int y)
	{
		int offsetY = (image.getHeight() - tileHeight) / 2;
		int offsetX = (image.getWidth() - tileWidth) / 2;
		int w = image.getWidth();
		int h = image.getHeight();
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		for (int row = 1; row < rows; row++) 
			drawImageClipped(g, image, 0, offsetY, x, y + offsetY + row * tileHeight, w, h - offsetY);

		for (int column = 1; column < columns; column++) 
			drawImageClipped(g, image, offsetX, 0, x + offsetX + column * tileWidth, y, w - offsetX, h);

		for (int row = 1; row < rows; row++)
			for (int column = 1; column < columns; column++)
				drawImageClipped(g, image, offsetX, offsetY, x + offsetX + column * tileWidth, y + offsetY + row * tileHeight, w - offsetX, h - offsetY);

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws lineCount lines of text centred on x, starting listSelection lines into the text, so
	 * the reader's scroll offset and listSelection are the same value. Arrows are drawn only when
	 * more text lies above or below.
	 */
	private final void drawTextLines(String text, int x, int y, Graphics g, int lineCount, int textColor, boolean drawArrows)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(textColor);
		int searchStart = 0;
		for (int line = 0; line < listSelection; line++)
		{
			searchStart = text.indexOf("\n", searchStart) + 1;
			if (searchStart == -1)
				searchStart = 0;
		}

		for (int line = 0; line < lineCount; line++)
		{
			int newlineStart = text.indexOf("\n", searchStart);
			if (newlineStart == -1)
				newlineStart = text.length();
			// x is the centre of each line.
			g.drawString(text.substring(searchStart, newlineStart), x, y + line * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
			if (newlineStart == text.length())
				break;
			searchStart = newlineStart + 1;
		}

		if (!drawArrows)
			return;
		if (listSelection > 0)
			drawImageClipped(g, images[5], arrowWidth, 0, x - arrowWidth / 2, y - arrowHeight - 1, 20, arrowHeight);
		if (listSelection < menuCount - 1)
			drawImageClipped(g, images[5], arrowWidth, arrowHeight, x - arrowWidth / 2, y + font.getHeight() * lineCount + 1, 20, arrowHeight);
	}

	/**
	 * Draws one frame of a sprite sheet: clipping to the destination rectangle and offsetting the
	 * image by (srcX, srcY) shows only that region. The clip is left set, so callers reset it
	 * before drawing anything else.
	 */
	private static void drawImageClipped(Graphics g, Image image, int srcX, int srcY, int destX, int destY, int width, int height)
	{
		g.setClip(destX, destY, width, height);
		g.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Drops the text table. loadTexts must run again before any text lookup; loadGame and
	 * startLevel do this.
	 */
	public void releaseResources()
	{
		texts = null;
		System.gc();
	}

	/**
	 * Builds the report shown every 60 turns and scores the game so far. avg is the mean
	 * rating times 100 plus 50, for rounding. With [7] = 300 over [8] = 60 it is 550, which gives
	 * tierIdx 5 and score 100. A mean rating above 4 lets play continue (weight -20); otherwise the
	 * game ends (weight -21).
	 */
	private final void showTurnReport()
	{
		int avg = playerStats[7] * 100 / playerStats[8] + 50;
		int score = avg - 450;
		int tierIdx = avg / 100;
		int lowest = playerStats[15] * 20;
		int goldPart = playerStats[5] * 3;
		int villagerPart = resources[1];
		int unitPart = counts[10] * 2;
		String report = texts[10][50] + "\n\n";
		report = report + texts[10][52] + " " + resources[1] + "\n";
		report = report + texts[10][51] + " " + villagerPart + "\n\n";
		report = report + texts[10][53] + " " + counts[10] + "\n";
		report = report + texts[10][51] + " " + unitPart + "\n\n";
		report = report + texts[10][54] + " " + texts[2][tierIdx] + "\n";
		report = report + texts[10][51] + " " + score + "\n\n";
		report = report + texts[10][55] + " " + texts[2][playerStats[15]] + "\n";
		report = report + texts[10][51] + " " + lowest + "\n\n";
		report = report + texts[10][56] + " " + playerStats[5] + " " + texts[10][17] + " " + texts[10][57] + "\n";
		report = report + texts[10][51] + " " + goldPart + "\n\n";
		int total = score + lowest + goldPart + villagerPart + unitPart;
		report = report + texts[10][58] + " " + total + "\n\n";
		int good = tierIdx > 4 ? 1 : 0;
		// Kept so handleKey can submit the same total when the report is confirmed.
		savedScore = total;
		addMessage(report + texts[10][59] + " " + texts[10][good != 0 ? 60 : 61], good != 0 ? -20 : -21, 0);
	}

	/**
	 * Projects the crop for occupants 9 and 14; all other occupants get 0. month is the number of
	 * months until month 7, and 12 at month 7 itself. A farm's value grows by 8 per month, so its
	 * estimate adds 8 per remaining month. Example: value 20 at month 4 gives 3 months and
	 * 50*(20+24)/100 = 22.
	 */
	private static final int estimateYield(int x, int y)
	{
		int yield = occupants[y][x] == 9 ? 50 : occupants[y][x] == 14 ? 40 : 0;
		int multiplier = occupants[y][x] == 9 ? 8 : 1;
		int month = (19 - playerStats[3]) % 12;
		if (month == 0)
			month = 12;
		return yield * (cellValues[y][x] + month * multiplier) / 100;
	}

	/**
	 * The year is (turns + 16) / 12, which matches the date line that advanceTurn queues.
	 */
	String getTurnLabel()
	{
		return texts[8][playerStats[3]] + ", " + texts[8][12] + " " + (playerStats[8] + 16) / 12 + " (" + controller.strings[38 + playerStats[14]] + ")";
	}

	/**
	 * Clears the tail when the last message leaves, so the next addMessage starts a new queue.
	 */
	private static final LinkedEntry popMessage()
	{
		LinkedEntry entry = messageHead;
		if (messageHead != null)
			messageHead = LinkedEntry.getNext(messageHead);
		if (messageHead == null)
			messageTail = null;
		return entry;
	}

	/**
	 * The caller must make sure the list is not empty.
	 */
	private static final TileNode popPathNode()
	{
		TileNode node = pathQueue;
		pathQueue = pathQueue.next;
		return node;
	}

	public static String[] getTextGroup(int groupIndex)
	{
		return texts[groupIndex];
	}

	/**
	 * Cells off the map report no flag, so callers can test any neighbour without a bounds check.
	 */
	private static boolean hasFlag(int x, int y, int bit)
	{
		if (!isInBounds(x, y))
			return false;
		return (cellFlags[y][x] >> bit & 1) == 1;
	}

	/**
	 * Quicksaves and stops both timers. tickTimer is set to null so that showNotify can create a
	 * new one.
	 */
	public void hideNotify()
	{
		if (gamePhase != 3)
			saveGame("quicksave");
		tickTimer.cancel();
		tickTimer = null;
		if (secondaryTimer != null)
		{
			secondaryTimer.cancel();
			secondaryTimer = null;
		}
	}

	/**
	 * Bit 6 of cellFlags; setCellHighlight is the only place it is written.
	 */
	private static final boolean isCellHighlighted(int x, int y)
	{
		return (cellFlags[y][x] & 0x40) == 64;
	}

	/**
	 * Loads the font, texts and the sprite sheets m0 to m12, then derives layout from their sizes.
	 * images[8] holds 21 terrain tiles side by side, and a tile width of 36 selects the large
	 * layout. sizeChanged is called only after these sizes exist, because it divides by them.
	 */
	private void initGame() throws Exception
	{
		// SIZE_SMALL (8), with the system face and plain style.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		topBarHeight = font.getHeight() * 2;
		loadTexts();
		menuItems = new int[24];
		menuEnabled = new boolean[24];
		resources = new int[11];
		statDeltas = new int[11];
		playerStats = new int[16];
		images = new Image[13];
		for (int i = 0; i < images.length; i++)
			images[i] = GameMidlet.loadImage("m" + i);

		SplashCanvas.advanceProgress();
		cellWidth = images[1].getWidth();
		cellHeight = images[1].getHeight();
		panelTileWidth = images[3].getWidth();
		panelTileHeight = images[3].getHeight();
		rowStagger = panelTileWidth / 4;
		unitWidth = images[11].getWidth() / 6;
		unitHeight = images[11].getHeight();
		tileWidth = images[8].getWidth() / 21;
		if (tileWidth == 36)
		{
			rowPixelHeight = 23;
			textBaseline = cellHeight / 2 - 5;
			arrowWidth = 10;
			overviewRowStep = 6;
		} else
		{
			rowPixelHeight = 13;
			textBaseline = cellHeight / 2 - 4;
			arrowWidth = 8;
			overviewRowStep = 3;
		}
		arrowHeight = images[5].getHeight() / 2;
		arrowInsetX = (images[2].getWidth() - arrowWidth) / 2;
		panelInsetY = (images[2].getHeight() - images[1].getHeight()) / 2;
		panelInsetX = (images[2].getWidth() - images[1].getWidth()) / 2;
		overviewInsetY = (images[9].getHeight() - cellHeight) / 2;
		overviewInsetX = (images[9].getWidth() - cellWidth) / 2;
		overviewTileHeight = images[10].getHeight();
		overviewTileWidth = images[10].getWidth() / 12;
		sizeChanged(getWidth(), getHeight());
		keyCodes = new int[24];
		keyLabels = new String[24];
		for (int i = 0; i < 24; i++)
		{
			keyCodes[i] = 0;
			keyLabels[i] = "";
		}

		// Shortcut keys use the character codes of the digits: '0' ends the turn (16), '1' opens
		// status (18), '7' the overview (19) and '3' the messages (21).
		keyCodes[16] = 48;
		keyLabels[16] = "0";
		keyCodes[18] = 49;
		keyLabels[18] = "1";
		keyCodes[19] = 55;
		keyLabels[19] = "7";
		keyCodes[21] = 51;
		keyLabels[21] = "3";
		SplashCanvas.advanceProgress();
	}


	/**
	 * Keys are ignored unless a game is in play.
	 */
	public void keyPressed(int keyCode)
	{
		if (gamePhase == 1)
		{
			handleKey(keyCode);
			requestRepaint();
		}
	}

	/**
	 * Dispatches a key according to `state`. Number keys 2, 4, 6, 8 and 5 are first mapped to the
	 * Canvas actions UP (1), LEFT (2), RIGHT (5), DOWN (6) and FIRE (8), so the arrows and the
	 * keypad act alike. Each mode handles its keys and returns; only map mode and mode 6 reach the
	 * cursor move and the camera clamp at the end.
	 */
	private void handleKey(int keyCode)
	{
		repaintFlag = true;
		try
		{
			if (gamePhase != 1)
				return;
			int gameAction;
			try
			{
				// getGameAction throws for codes it does not know, and such keys are treated as no
				// action.
				gameAction = getGameAction(keyCode);
			}
			catch(Exception exception)
			{
				gameAction = 0;
			}
			if (keyCode == Canvas.KEY_NUM5)
				gameAction = Canvas.FIRE;
			else
			if (keyCode == Canvas.KEY_NUM2)
				gameAction = Canvas.UP;
			else
			if (keyCode == Canvas.KEY_NUM4)
				gameAction = Canvas.LEFT;
			else
			if (keyCode == Canvas.KEY_NUM6)
				gameAction = Canvas.RIGHT;
			else
			if (keyCode == Canvas.KEY_NUM8)
				gameAction = Canvas.DOWN;
			if (state == 2 || state == 9)
			{
				if (gameAction == Canvas.FIRE)
					state = 0;
				// The '9' key on these screens raises resources[1] by 10 while it is below 50,
				// adds 30 to resources[4] and [5], and sets resources[3] to four times
				// resources[1].
				if (keyCode == Canvas.KEY_NUM9)
				{
					if (resources[1] < 50)
						resources[1] += 10;
					resources[5] += 30;
					resources[4] += 30;
					resources[3] = resources[1] * 4;
				}
				if (state == 2)
					return;
				// On the status screen '7' scrolls the text down and '1' scrolls it up.
				if (keyCode == Canvas.KEY_NUM7 && listSelection < menuCount - 1)
					listSelection++;
				if (keyCode == Canvas.KEY_NUM1 && listSelection > 0)
					listSelection--;
				return;
			}
			if (state == 5)
			{
				boolean openList = false;
				if (gameAction == Canvas.DOWN)
				{
					if (listSelection < menuCount - 1)
						listSelection++;
					return;
				}
				if (gameAction == Canvas.UP)
				{
					if (listSelection > 0)
						listSelection--;
					return;
				}
				if (gameAction == Canvas.FIRE)
				{
					// Weight -2 is the opening message. Confirming it centres the cursor and
					// enters mode 6 to place the first settlement.
					if (messageHead.weight == -2)
					{
						cursorX = mapCols / 2;
						cursorY = mapRows / 2;
						popMessage();
						state = 6;
						return;
					}
					if (messageHead.weight == -10)
					{
						controller.showMainMenu();
						return;
					}
					if (messageHead.weight == -12)
					{
						// Accepting newcomers queues a notice and adds them to resources[1]. The
						// branch then falls through to the generic handling below, which pops this
						// message and reopens the reader for the notice.
						int spawnCount = messageHead.count;
						addMessage(texts[10][31] + " " + spawnCount + " " + texts[10][spawnCount == 1 ? 32 : 33], -1, -1);
						resources[1] += spawnCount;
					} else
					if (messageHead.weight == -20)
					{
						autoSaved = true;
						controller.offerScore(savedScore);
						popMessage();
						state = 0;
						return;
					} else
					if (messageHead.weight == -21)
					{
						// A failing report ends the game. The quicksave is removed so the finished
						// game cannot be resumed.
						gamePhase = 3;
						GameMidlet.deleteStore("quicksave");
						controller.offerScore(savedScore);
						return;
					}
					// A non-negative weight is a map position. The cursor and camera move there
					// before the camera is clamped.
					if (messageHead.weight >= 0)
					{
						cameraX = messageHead.weight;
						cursorX = cameraX;
						cameraY = messageHead.count;
						cursorY = cameraY;
						clampCamera();
					} else
					{
						openList = true;
					}
					popMessage();
					state = 0;
					if (openList)
						openMessageList();
					return;
				}
				// '*' declines a newcomer offer, which adds 700 to playerStats[0].
				if (keyCode == Canvas.KEY_STAR && messageHead.weight == -12)
				{
					playerStats[0] -= -700;
					popMessage();
					state = 0;
					openMessageList();
				}
				return;
			}
			if (state == 4)
			{
				switch(gameAction)
				{
				case Canvas.FIRE:
					computeStatDeltas();
					// Refuses the route when the forecast of resources[5], after this route's
					// per-turn cost, would go below zero. The preview workers are released.
					if (resources[5] + statDeltas[5] - calcDamage(cursorX, cursorY, menuItems[subSelection], 1) < 0)
					{
						addMessage(texts[10][25], -1, -1);
						setCellAmount(0, cursorX, cursorY);
						state = 0;
						return;
					}
					occupants[cursorY][cursorX] = 11;
					// cellValues holds the direction of a pending route (occupant 11); advanceTurn
					// builds it next turn.
					cellValues[cursorY][cursorX] = (byte)menuItems[subSelection];
					state = 0;
					return;

				case Canvas.UP:
					if (subSelection > 0)
					{
						subSelection--;
						break;
					}
					// Up and down wrap around the list of available directions.
					subSelection = menuCount - 1;
					break;

				case Canvas.DOWN:
					if (subSelection < menuCount - 1)
					{
						subSelection++;
						break;
					}
					subSelection = 0;
					break;

				case Canvas.LEFT:
					setCellAmount(0, cursorX, cursorY);
					state = 0;
					return;
				}
				// After any navigation the preview cost for the highlighted direction is stored as
				// the cell's workers, so it counts toward the total while the player chooses.
				setCellAmount(calcDamage(cursorX, cursorY, menuItems[subSelection], 0), cursorX, cursorY);
				return;
			}
			// Detail screens: subSelection 0 is the worker box, 1 confirm and 2 remove. '7' and
			// '1' scroll the description.
			if (state == 8 || state == 7)
			{
				boolean highlighted = isCellHighlighted(cursorX, cursorY);
				byte occupant = occupants[cursorY][cursorX];
				byte terrainKind = terrain[cursorY][cursorX];
				if (keyCode == Canvas.KEY_NUM7)
				{
					if (listSelection < menuCount - 1)
						listSelection++;
					return;
				}
				if (keyCode == Canvas.KEY_NUM1)
				{
					if (listSelection > 0)
						listSelection--;
					return;
				}
				switch(gameAction)
				{
				case Canvas.FIRE:
					if (subSelection == 2)
					{
						occupants[cursorY][cursorX] = 0;
						// Removing a planned building also returns the terrain to 9. The cell menu
						// then reopens for the cleared cell.
						if (state == 7)
							terrain[cursorY][cursorX] = 9;
						setCellAmount(0, cursorX, cursorY);
						buildCellMenu();
						return;
					}
					if (subSelection == 1)
					{
						if (state == 7)
						{
							if (occupants[cursorY][cursorX] != 6)
							{
								occupants[cursorY][cursorX] = 6;
								// Confirming a building turns it into a site with its full work as
								// remaining value. A site far from the network (distance 9 or
								// more) needs twice the work.
								cellValues[cursorY][cursorX] = (byte)(buildingCosts[terrainKind - 11][0] * (distanceMap[cursorY][cursorX] >= 9 ? 2 : 1));
								computeStatDeltas();
								boolean noStone = false;
								boolean noWood = false;
								if (resources[5] + statDeltas[5] < 0)
								{
									addMessage(texts[10][25], -1, -1);
									noStone = true;
								}
								if (resources[4] + statDeltas[4] < 0)
								{
									addMessage(texts[10][24], -1, -1);
									noWood = true;
								}
								// If either forecast goes negative the site is undone: terrain
								// reverts to 9, its workers are released and the warnings are
								// shown.
								if (noStone || noWood)
								{
									occupants[cursorY][cursorX] = 0;
									terrain[cursorY][cursorX] = 9;
									setCellAmount(0, cursorX, cursorY);
									openMessageList();
									return;
								}
							}
						} else
						{
							byte amount = cellAmounts[cursorY][cursorX];
							// Confirming a one-off job sets its total work from column 6 or 7.
							// Farms (9) and occupant 14 get floors of 0 and 10 on their value.
							if (occupant == 3 || occupant == 10 || occupant == 4 || occupant == 13)
								cellValues[cursorY][cursorX] = buildingRules[occupant][highlighted ? 6 : 7];
							if (occupant == 9 && cellValues[cursorY][cursorX] < 0)
								cellValues[cursorY][cursorX] = 0;
							if (occupant == 14 && cellValues[cursorY][cursorX] < 10)
								cellValues[cursorY][cursorX] = 10;
							if (occupant == 1 || occupant == 2)
							{
								pendingSound = 0;
								pendingSoundTicks = 5;
							} else
							if (occupant == 7)
							{
								pendingSound = 1;
								pendingSoundTicks = 5;
							}
						}
						state = 0;
					}
					return;

				case Canvas.UP:
					if (subSelection == 0)
					{
						// Up adds one worker step up to the maximum for the highlight state.
						// Example, occupant 1 highlighted: 5, 10, 15, 20, then no change.
						if (state == 8 && cellAmounts[cursorY][cursorX] < buildingRules[occupant][highlighted ? 4 : 5])
							adjustCellAmount(buildingRules[occupant][highlighted ? 0 : 1], cursorX, cursorY);
						else
						if (state == 7 && cellAmounts[cursorY][cursorX] < cellValues[cursorY][cursorX])
							adjustCellAmount(1, cursorX, cursorY);
					}
					return;

				case Canvas.DOWN:
					if (subSelection == 0)
					{
						// Down never goes below one step for occupants, or below 1 for sites, so a
						// cell in detail view keeps at least one worker.
						if (state == 8 && cellAmounts[cursorY][cursorX] > buildingRules[occupant][highlighted ? 0 : 1])
							adjustCellAmount(-buildingRules[occupant][highlighted ? 0 : 1], cursorX, cursorY);
						else
						if (state == 7 && cellAmounts[cursorY][cursorX] > 1)
							adjustCellAmount(-1, cursorX, cursorY);
					}
					return;

				case Canvas.RIGHT:
					if (subSelection < 2)
						subSelection++;
					return;

				case Canvas.LEFT:
					if (subSelection > 0)
						subSelection--;
					return;
				}
				return;
			}
			// Scrolling lists: the cell menu (1) shows four rows, menuScroll-1 to menuScroll+2,
			// and the building list (3) shows three rows, menuScroll-1 to menuScroll+1. The window
			// is moved only as far as needed to keep the selection visible, and the selection
			// wraps at both ends.
			if (state == 1 || state == 3)
			{
				switch(gameAction)
				{
				case Canvas.UP:
					if (listSelection > 0)
					{
						listSelection--;
						if (menuScroll > listSelection + 1)
							menuScroll = listSelection + 1;
						return;
					}
					listSelection = menuCount - 1;
					menuScroll = (menuCount - 1) - (state == 1 ? 2 : 1);
					return;

				case Canvas.DOWN:
					if (listSelection < menuCount - 1)
					{
						listSelection++;
						if (menuScroll < listSelection - (state == 1 ? 2 : 1))
							menuScroll = listSelection - (state == 1 ? 2 : 1);
						return;
					}
					listSelection = 0;
					menuScroll = 1;
					return;

				case Canvas.LEFT:
				case Canvas.RIGHT:
					if (state == 1)
						state = 0;
					else
						buildCellMenu();
					return;

				case Canvas.FIRE:
					if (state == 1)
					{
						handleMenuAction((byte)menuItems[listSelection]);
						return;
					}
					if (state == 3)
					{
						// List row i is building kind 11 + i. The cell becomes a planned building
						// with one worker and its full work value, but it becomes a site (occupant
						// 6) only when confirmed in mode 7.
						byte button = (byte)(11 + listSelection);
						terrain[cursorY][cursorX] = button;
						adjustCellAmount(1, cursorX, cursorY);
						cellValues[cursorY][cursorX] = (byte)(buildingCosts[button - 11][0] * (distanceMap[cursorY][cursorX] >= 9 ? 2 : 1));
						listSelection = 0;
						subSelection = 0;
						String statsText = wrapText(texts[6][button - 11], screenWidth - 16);
						showMessage(statsText, true);
						state = 7;
					}
					return;
				}
				return;
			}
			if (gameAction == Canvas.FIRE && state == 0)
				buildCellMenu();
			else
			switch(gameAction)
			{
			case Canvas.UP:
				if (cursorY > 0)
					cursorY--;
				break;

			case Canvas.DOWN:
				if (cursorY < mapRows - 1)
					cursorY++;
				break;

			case Canvas.RIGHT:
				if (cursorX < mapCols - 1)
					cursorX++;
				break;

			case Canvas.LEFT:
				if (cursorX > 0)
					cursorX--;
				break;
			}
			// Shortcut keys are matched in every mode that reaches this point except mode 6, where
			// only FIRE is handled.
			if (state != 6)
			{
				for (int j = 0; j < 24; j++)
				{
					if (keyCodes[j] == keyCode)
						handleMenuAction((byte)j);
				}
			} else
			if (gameAction == Canvas.FIRE && terrain[cursorY][cursorX] != 8)
			{
				// Founding the first settlement
				terrain[cursorY][cursorX] = 11;
				counts[0]++;
				counts[10]++;
				state = 0;
				for (int x = 0; x < mapCols; x++)
					for (int y = 0; y < mapRows; y++)
						cellThreat[y][x] = -10;

				for (int i = 0; i < 36; i++)
				{
					int nx = cursorX + (i >= 6 ? i < 18 ? ringNeighbors[cursorY % 2][i - 6][0] : outerNeighbors[cursorY % 2][i - 18][0] : hexNeighbors[cursorY % 2][i][0]);
					int ny = cursorY + (i >= 6 ? i < 18 ? ringNeighbors[cursorY % 2][i - 6][1] : outerNeighbors[cursorY % 2][i - 18][1] : hexNeighbors[cursorY % 2][i][1]);
					if (isInBounds(nx, ny))
						cellThreat[ny][nx] = 0;
				}

				cellThreat[cursorY][cursorX] = 0;
				// The first message carries the founding position, so confirming it moves the view
				// there.
				addMessage(texts[10][10], cursorX, cursorY);
				addMessage(texts[10][11], -1, -1);
				return;
			}
			clampCamera();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * A held key repeats as ordinary presses.
	 */
	public void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}

	/**
	 * Restores the state written by saveGame, in exactly the same order: sizes, cursor, 10
	 * resource and delta pairs, 16 stats, 11 counts, six bytes per cell in row order, then the
	 * messages. distanceMap is not stored and is rebuilt. A missing record or an IOException
	 * returns false.
	 */
	public boolean loadGame(String fileName)
	{
		try
		{
			releaseResources();
			cellThreat = null;
			cellAmounts = null;
			distanceMap = null;
			cellValues = null;
			cellFlags = null;
			occupants = null;
			terrain = null;
			System.gc();
			byte data[] = GameMidlet.readRecord(fileName);
			if (data == null)
				return false;
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			mapCols = dis.readInt();
			mapRows = dis.readInt();
			cursorX = dis.readInt();
			cameraX = cursorX;
			cursorY = dis.readInt();
			cameraY = cursorY;
			terrain = new byte[mapRows][mapCols];
			occupants = new byte[mapRows][mapCols];
			cellFlags = new byte[mapRows][mapCols];
			cellAmounts = new byte[mapRows][mapCols];
			cellValues = new byte[mapRows][mapCols];
			cellThreat = new byte[mapRows][mapCols];
			distanceMap = new byte[mapRows][mapCols];
			counts = new byte[11];
			for (int i = 0; i < 10; i++)
			{
				resources[i] = dis.readInt();
				statDeltas[i] = dis.readInt();
			}

			for (int i = 0; i < 16; i++)
				playerStats[i] = dis.readInt();

			for (int i = 0; i < 11; i++)
				counts[i] = dis.readByte();

			for (int row = 0; row < mapRows; row++)
			{
				for (int col = 0; col < mapCols; col++)
				{
					terrain[row][col] = dis.readByte();
					occupants[row][col] = dis.readByte();
					cellFlags[row][col] = dis.readByte();
					cellAmounts[row][col] = dis.readByte();
					cellValues[row][col] = dis.readByte();
					cellThreat[row][col] = dis.readByte();
				}
			}

			int messageCount = dis.readInt();
			clearMessages();
			for (int i = 0; i < messageCount; i++)
				addMessage(dis.readUTF(), dis.readInt(), dis.readInt());

			dis.close();
			bais.close();
			computeDistances();
			clampCamera();
			gamePhase = 1;
			state = 0;
			foodWarned = false;
			woodWarned = false;
			stoneWarned = false;
			data = null;
			// Texts were dropped at the start of the load and must be reloaded before paint looks
			// them up.
			loadTexts();
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/**
	 * Builds a new map. Each cell averages a 2-by-2 block of a height map with twice the
	 * resolution, and odd rows are read one sample to the left to follow the hex offset. The
	 * average plus 128 is sorted into bands, random walks then add patches, and the starting
	 * resources are set.
	 */
	private void generateLevel(int columns, int rows, int seed)
	{
		System.out.println("Loading terrain " + seed);
		cellThreat = null;
		cellAmounts = null;
		distanceMap = null;
		cellValues = null;
		cellFlags = null;
		occupants = null;
		terrain = null;
		releaseResources();
		System.gc();
		byte heightMap[][] = generateHeightMap(seed, columns * 2 + 1, rows * 2);
		mapCols = columns;
		mapRows = rows;
		terrain = new byte[rows][columns];
		occupants = new byte[rows][columns];
		cellFlags = new byte[rows][columns];
		cellValues = new byte[rows][columns];
		distanceMap = new byte[rows][columns];
		cellAmounts = new byte[rows][columns];
		cellThreat = new byte[rows][columns];
		counts = new byte[11];
		for (int y = 0; y < rows; y++)
		{
			for (int x = 0; x < columns; x++)
			{
				int xOffset = y % 2 == 0 ? 1 : 0;
				// Example: four samples averaging 0 give 128, which falls in the 96-207 band.
				int heightValue = (heightMap[y * 2][x * 2 + xOffset] + heightMap[y * 2 + 1][x * 2 + xOffset] + heightMap[y * 2][x * 2 + xOffset + 1] + heightMap[y * 2 + 1][x * 2 + xOffset + 1]) / 4 + 128;
				// Below 64 is water (8). Up to 95 gives 7 for four draws in seven and 4 otherwise.
				// Up to 207 gives 1 or 2 for three draws in seven each, and 4 for one in seven.
				// Higher ground becomes 6.
				if (heightValue < 64)
					terrain[y][x] = 8;
				else
				if (heightValue < 96)
				{
					int r = GameMidlet.nextRandom() % 7;
					terrain[y][x] = r < 4 ? (byte)7 : (byte)4;
				} else
				if (heightValue < 208)
				{
					int r = GameMidlet.nextRandom() % 7;
					terrain[y][x] = r < 3 ? (byte)1 : r < 6 ? (byte)2 : (byte)4;
				} else
				{
					terrain[y][x] = 6;
				}
				initCellValue(x, y);
				occupants[y][x] = 0;
				cellFlags[y][x] = 0;
				cellAmounts[y][x] = 0;
				cellThreat[y][x] = 0;
			}

		}

		// Pass 0 runs 10 minus (r % 7) walks, which turn 7 and 2 into 4 and 1 into 2. Pass 1
		// starts its count 5 higher, so it runs at most five walks, each of which paints terrain
		// 6.
		for (int pass = 0; pass <= 1; pass++)
		{
			int clusterCount = GameMidlet.nextRandom() % 7 + (pass == 1 ? 5 : 0);
			for (int i = clusterCount; i < 10; i++)
			{
				int x = GameMidlet.nextRandom() % mapCols;
				int y = GameMidlet.nextRandom() % mapRows;
				for (int j = GameMidlet.nextRandom() % 7; j < 10; j++)
				{
					// A walk that leaves the map stays outside, so its remaining steps do nothing.
					if (x < 0 || x >= mapCols || y < 0 || y >= mapRows)
						continue;
					byte current = terrain[y][x];
					if (pass == 1)
						terrain[y][x] = 6;
					else
					if (current == 7 || current == 2)
						terrain[y][x] = 4;
					else
					if (current == 1)
						terrain[y][x] = 2;
					int direction = GameMidlet.nextRandom() % 6;
					// Each changed cell gets the starting value for its new terrain.
					initCellValue(x, y);
					x += hexNeighbors[(y % 2 != 0 ? 1 : 0)][direction][0];
					y += hexNeighbors[(y % 2 != 0 ? 1 : 0)][direction][1];
				}

			}

		}

		for (int i = 0; i < 10; i++)
		{
			resources[i] = 0;
			statDeltas[i] = 0;
		}

		for (int i = 0; i < 11; i++)
			counts[i] = 0;

		resources[1] = 12;
		resources[4] = 30;
		resources[5] = 14;
		resources[3] = 100;
		for (int i = 0; i < 16; i++)
			playerStats[i] = 0;

		// Play starts in month 4. The lowest-rating record starts at 100, so the first real rating
		// replaces it.
		playerStats[3] = 4;
		playerStats[15] = 100;
		computeDistances();
	}

	/**
	 * Splits the flat text list into groups using stringGroupSizes, in order.
	 */
	public void loadTexts()
	{
		String textData[] = Localization.loadStrings("game");
		texts = new String[stringGroupSizes.length][];
		int index = 0;
		for (int group = 0; group < stringGroupSizes.length; group++)
		{
			texts[group] = new String[stringGroupSizes[group]];
			for (int i = 0; i < stringGroupSizes[group]; i++)
				texts[group][i] = textData[index++];

		}

	}

	/**
	 * True when the cell has any route bit, or when a neighbour has the route bit two turns on
	 * from the direction it lies in. For example, the neighbour in direction 0 is tested for bit
	 * 2. Off-map cells are false.
	 */
	private static boolean hasNearbyPresence(int x, int y)
	{
		if (!isInBounds(x, y))
			return false;
		if ((cellFlags[y][x] & 0x3f) > 0)
			return true;
		for (int direction = 0; direction < 6; direction++)
			if (hasFlag(x + hexNeighbors[y % 2][direction][0], y + hexNeighbors[y % 2][direction][1], (direction + 2) % 6))
				return true;

		return false;
	}

	/**
	 * Starts level `level` (1-based) on a 20 by 24 map and removes any quicksave. The opening
	 * message has weight -2, so the first confirmation leads to placing the settlement.
	 */
	public void startLevel(int level, int difficulty)
	{
		GameMidlet.deleteStore("quicksave");
		cellThreat = null;
		cellAmounts = null;
		distanceMap = null;
		cellValues = null;
		cellFlags = null;
		occupants = null;
		terrain = null;
		System.gc();
		generateLevel(20, 24, levelSeeds[level - 1]);
		resetGame();
		// Set after resetGame, so the forecast that resetGame computes uses the previous
		// difficulty row.
		playerStats[14] = difficulty;
		loadTexts();
		addMessage(texts[10][7], -2, 0);
	}

	/**
	 * Ends a turn. Preconditions may abort it: no people, a first warning, or too many workers.
	 * Otherwise it re-derives highlights, advances sites, buildings and threat, then terrain and
	 * jobs. Random events and fire follow, then upkeep, population and the score. The order
	 * matters because counts[] is rebuilt during the building pass and later steps read it.
	 */
	private void advanceTurn()
	{
		if (resources[1] <= 0)
		{
			clearMessages();
			addMessage(texts[10][37], -10, 0);
			return;
		}
		computeStatDeltas();
		updateStats();
		int deathChance = -1;
		if (!foodWarned && resources[3] + statDeltas[3] < 0)
		{
			addMessage(texts[10][23], -1, -1);
			foodWarned = true;
			return;
		}
		if (resources[4] + statDeltas[4] < 0)
		{
			if (!woodWarned)
			{
				addMessage(texts[10][24], -1, -1);
				woodWarned = true;
				return;
			}
			// Picks which building is lost when supplies run out: the building whose position in
			// the scan equals this index. With 5 buildings and a draw of 2, the third building
			// visited is lost; with none counted, none is.
			if (counts[10] > 0)
				deathChance = GameMidlet.nextRandom() % counts[10];
		}
		if (resources[5] + statDeltas[5] < 0)
		{
			if (!stoneWarned)
			{
				addMessage(texts[10][25], -1, -1);
				stoneWarned = true;
				return;
			}
			if (counts[10] > 0)
				deathChance = GameMidlet.nextRandom() % counts[10];
		}
		// More than twice the capacity in workers stops the turn entirely.
		if (playerStats[1] > resources[2] * 2)
		{
			addMessage(texts[10][26], -1, -1);
			return;
		}
		// The rating before the turn, used at the end to report a drop below 2.
		int prevTier = playerStats[9];
		resources[3] += levelTable[playerStats[14]][2];
		resources[4] += levelTable[playerStats[14]][3];
		resources[5] += levelTable[playerStats[14]][4];
		int influenceSum = 0;
		playerStats[3]++;
		if (playerStats[3] == 12)
			playerStats[3] = 0;
		for (int i = 0; i < 11; i++)
			counts[i] = 0;

		addMessage(texts[8][playerStats[3]] + ", " + texts[8][12] + " " + (playerStats[8] + 16) / 12, -1, -1);
		int harvest = 0;
		int goldBonus = 0;
		int foodProduction = 0;
		int deathsThisTurn = 0;
		boolean edgeRoad = false;
		boolean envoyArrived = false;
		if (playerStats[3] == 7)
			harvest = 26 + GameMidlet.nextRandom() % 26 + GameMidlet.nextRandom() % 25;
		int farmedFood = 0;
		// Removes every highlight and converts worker counts back to the normal step, so the
		// building pass can grant highlights afresh. Example, occupant 1: 10 highlighted workers
		// (step 5) become 10*8/5 = 16.
		for (int x = 0; x < mapCols; x++)
		{
			for (int y = 0; y < mapRows; y++)
			{
				if (!isCellHighlighted(x, y))
					continue;
				byte kind = occupants[y][x];
				if (buildingRules[kind][0] != 0)
				{
					setCellAmount(cellAmounts[y][x] * buildingRules[kind][1] / buildingRules[kind][0], x, y);
					setCellHighlight(x, y, false);
				}
			}

		}

		// Buildings: construction progress and their area of influence
		for (int x = 0; x < mapCols; x++)
		{
			for (int y = 0; y < mapRows; y++)
			{
				byte terrainKind = terrain[y][x];
				byte occupant = occupants[y][x];
				if (terrainKind >= 11)
				{
					if (occupant == 6)
					{
						// A site still at its full work value is in its first turn, so the
						// materials are charged now, once.
						if (cellValues[y][x] == buildingCosts[terrainKind - 11][0] * (distanceMap[y][x] >= 9 ? 2 : 1))
						{
							resources[4] -= buildingCosts[terrainKind - 11][1];
							resources[5] -= buildingCosts[terrainKind - 11][2];
						}
						cellValues[y][x] -= cellAmounts[y][x];
						// Sites with work remaining are skipped and are not counted as buildings
						// this turn.
						if (cellValues[y][x] > 0)
							continue;
						occupants[y][x] = 0;
						// Counts buildings finished this turn so that the upkeep below does not
						// charge them yet.
						deathsThisTurn++;
						setCellAmount(distanceMap[y][x] < 9 ? 0 : 1, x, y);
						addMessage(texts[10][4] + " " + texts[0][terrainKind - 1] + " " + texts[10][5], x, y);
						if (terrainKind == 20 && playerStats[4] <= 0 && playerStats[4] > -2)
						{
							playerStats[4] -= 2;
							envoyArrived = true;
						}
					}
					// Finished buildings keep one worker when the route network does not reach
					// them, and none when it does.
					setCellAmount(distanceMap[y][x] < 9 ? 0 : 1, x, y);
					// A building survives unless its scan position equals deathChance. Surviving
					// ones are counted, set to threat 10, and act on the 36 cells around them.
					if (counts[10] != deathChance)
					{
						counts[terrainKind - 11]++;
						counts[10]++;
						cellThreat[y][x] = 10;
						for (int n = 0; n < 36; n++)
						{
							int nx = x + (n >= 6 ? n < 18 ? ringNeighbors[y % 2][n - 6][0] : outerNeighbors[y % 2][n - 18][0] : hexNeighbors[y % 2][n][0]);
							int ny = y + (n >= 6 ? n < 18 ? ringNeighbors[y % 2][n - 6][1] : outerNeighbors[y % 2][n - 18][1] : hexNeighbors[y % 2][n][1]);
							int ringIndex = n >= 6 ? n < 18 ? 1 : 2 : 0;
							if (isInBounds(nx, ny))
							{
								byte neighborOccupant = occupants[ny][nx];
								// Within two rings, certain building kinds highlight matching
								// occupants and raise their workers to the highlighted step: kind
								// 12 for 1 and 2, 13 for 8, 15 for 7 and 14 for 5. Example: 16
								// workers on occupant 1 become 16*5/8 = 10.
								if (n < 18 && !isCellHighlighted(nx, ny) && ((neighborOccupant == 1 || neighborOccupant == 2) && terrainKind == 12 || neighborOccupant == 8 && terrainKind == 13 || neighborOccupant == 7 && terrainKind == 15 || neighborOccupant == 5 && terrainKind == 14))
								{
									setCellAmount(cellAmounts[ny][nx] * buildingRules[neighborOccupant][0] / buildingRules[neighborOccupant][1], nx, ny);
									setCellHighlight(nx, ny, true);
								}
								int threatLimitVal = threatLimit[ringIndex];
								if (terrainKind == 18)
									threatLimitVal *= 2;
								// Threat climbs by the ring's growth while below the ceiling. In
								// the first two rings it may then creep one point at a time, up to
								// four over the ceiling. Example: adjacent threat 8 with ceiling
								// 10 becomes 14.
								if (cellThreat[ny][nx] < threatLimitVal)
									cellThreat[ny][nx] += threatGrowth[ringIndex];
								else
								if (n < 18 && cellThreat[ny][nx] < threatLimitVal + 4)
									cellThreat[ny][nx]++;
								byte neighborTerrain = terrain[ny][nx];
								// Terrain 1, 2 and 4 near a building, with threat of at least 0,
								// adds to influence: 4 per adjacent cell and 1 per second-ring
								// cell. It sets the target for playerStats[0].
								if (n < 18 && cellThreat[ny][nx] >= 0 && (neighborTerrain == 1 || neighborTerrain == 2 || neighborTerrain == 4))
									influenceSum += n < 6 ? 4 : 1;
							}
						}

						continue;
					}
					// The building chosen by deathChance becomes terrain 9, and the index is
					// cleared so that only one building is lost.
					terrain[y][x] = 9;
					addMessage(texts[10][29] + " " + texts[0][terrainKind - 1] + " " + texts[10][62], x, y);
					deathChance = -1;
				}
			}

		}

		// Terrain growth and worker production
		for (int x = 0; x < mapCols; x++)
		{
			for (int y = 0; y < mapRows; y++)
			{
				byte terrainKind = terrain[y][x];
				byte occupant = occupants[y][x];
				boolean highlighted = isCellHighlighted(x, y);
				byte produced = cellAmounts[y][x];
				byte divisor = buildingRules[occupant][highlighted ? 0 : 1];
				int production;
				if (divisor > 0)
					production = buildingRules[occupant][3] * produced / divisor;
				else
					production = 0;
				switch(terrainKind)
				{
				case 1:
				case 2:
					if (occupant == 11)
						break;
					// Terrain 1 and 2 regrow by 1 up to 64. Occupants 1 and 2 harvest their
					// production from the value into resources[4].
					if (cellValues[y][x] < 64)
						cellValues[y][x]++;
					if (occupant == 1 || occupant == 2)
					{
						cellValues[y][x] -= production;
						resources[4] += production;
						foodProduction += production;
					}
					if (terrainKind == 2 && cellValues[y][x] >= 32)
					{
						terrain[y][x] = 1;
						cellValues[y][x] = 32;
					}
					if (terrainKind == 1 && cellValues[y][x] < 32)
						terrain[y][x] = 2;
					// Harvesting below zero strips the cell to terrain 3 and releases its
					// occupant.
					if (cellValues[y][x] < 0)
					{
						terrain[y][x] = 3;
						occupants[y][x] = 0;
						setCellAmount(0, x, y);
						addMessage(texts[10][0], x, y);
					}
					break;

				case 5:
					if (occupant == 0)
					{
						// Idle terrain 5 loses 3 a turn and becomes terrain 4 at -15; starting
						// from 0 that takes five turns.
						cellValues[y][x] -= 3;
						if (cellValues[y][x] <= -15)
							terrain[y][x] = 4;
					}
					break;

				case 10:
					if (occupant == 14)
					{
						cellValues[y][x] = (byte)Math.min(cellValues[y][x] + 1, 100);
						break;
					}
					cellValues[y][x] = (byte)Math.max(cellValues[y][x] - 2, 10);
					break;

				default:
					break;
				}
				switch(occupant)
				{
				case 3:
				case 4:
				case 10:
				case 13:
					// One-off jobs subtract their workers from the remaining work. When it is done
					// the terrain changes (3 to 9, 4 to 5, 10 to 2, 13 to 10) with a fresh value,
					// and the workers are released.
					cellValues[y][x] -= cellAmounts[y][x];
					if (cellValues[y][x] <= 0)
					{
						terrain[y][x] = occupant == 3 ? (byte)9 : occupant == 4 ? (byte)5 : occupant == 10 ? (byte)2 : (byte)10;
						cellValues[y][x] = (byte)(occupant == 10 ? 1 : occupant == 4 ? 4 : occupant == 13 ? 10 : 0);
						occupants[y][x] = 0;
						setCellAmount(0, x, y);
						addMessage(texts[10][occupant == 3 ? 1 : occupant == 4 ? 2 : occupant == 10 ? 3 : 28], x, y);
					}
					break;

				case 5:
					resources[3] += production;
					break;

				case 7:
					// Occupant 7 yields half output unless it stands on terrain 6, the same rule
					// the forecast and the detail screen use.
					if (terrain[y][x] != 6)
						production /= 2;
					resources[5] += production;
					break;

				case 8:
					resources[3] += production;
					// Occupant 8 raises adjacent threat by one a turn, up to 5.
					for (int direction = 0; direction < 6; direction++)
					{
						int nx = x + hexNeighbors[y % 2][direction][0];
						int ny = y + hexNeighbors[y % 2][direction][1];
						if (isInBounds(nx, ny) && cellThreat[ny][nx] < 5)
							cellThreat[ny][nx]++;
					}
					break;

				case 9:
				{
					// Farms ripen by 8 a turn up to 100. In month 7 they yield that percentage of
					// the harvest roll and drop back to 4.
					cellValues[y][x] = (byte)Math.min(cellValues[y][x] + 8, 100);
					int harvestAmount = harvest * cellValues[y][x] / 100;
					if (playerStats[3] == 7)
					{
						farmedFood += harvestAmount;
						cellValues[y][x] = 4;
					}
					break;
				}

				case 11:
				{
					byte facing = cellValues[y][x];
					int targetX = x + hexNeighbors[y % 2][facing][0];
					int targetY = y + hexNeighbors[y % 2][facing][1];
					// A route is paid for and built in one turn. Both cells get the bit for their
					// shared side, the second through the opposite direction (facing + 3), and the
					// cell returns to its terrain's starting value.
					resources[5] -= calcDamage(x, y, facing, 1);
					cellFlags[y][x] |= 1 << facing;
					if (isInBounds(targetX, targetY))
						cellFlags[targetY][targetX] |= 1 << (facing + 3) % 6;
					occupants[y][x] = 0;
					initCellValue(x, y);
					setCellAmount(0, x, y);
					addMessage(texts[10][6], x, y);
					// A road touching the map edge
					if ((x == 0 || x == mapCols - 1 || y == 0 || y == mapRows - 1 || targetX == 0 || targetX == mapCols - 1 || targetY == 0 || targetY == mapRows - 1) && playerStats[4] <= 0 && -playerStats[4] % 2 == 0)
					{
						playerStats[4]--;
						edgeRoad = true;
					}
					break;
				}

				case 12:
					addMessage(texts[10][29] + " " + texts[0][terrainKind - 1] + " " + texts[10][30], x, y);
					// Demolition refunds half of both material costs and leaves terrain 9.
					resources[4] += buildingCosts[terrainKind - 11][1] / 2;
					resources[5] += buildingCosts[terrainKind - 11][2] / 2;
					terrain[y][x] = 9;
					clearCell(x, y);
					state = 0;
					break;

				case 14:
					// Occupant 14 contributes its value percent of 40 to goldBonus, only in month
					// 7.
					if (playerStats[3] == 7)
						goldBonus += 40 * cellValues[y][x] / 100;
					break;

				default:
					break;
				}
			}

		}

		resources[3] += farmedFood;
		resources[6] += goldBonus;
		if (farmedFood > 0 || goldBonus > 0)
		{
			String message = texts[10][12];
			if (farmedFood > 0)
				message = message + " " + texts[10][13] + " " + texts[9][(harvest - 26) / 10];
			message = message + " " + texts[10][14];
			if (farmedFood > 0)
				message = message + " " + farmedFood + " " + texts[10][15];
			if (goldBonus > 0 && farmedFood > 0)
				message = message + " " + texts[10][16] + " ";
			if (goldBonus > 0)
				message = message + goldBonus + " " + texts[10][17];
			message = message + " " + texts[10][18];
			addMessage(message, -1, -1);
		}
		if (envoyArrived || edgeRoad)
			if (playerStats[4] == -3)
				addMessage(texts[10][46], -1, -1);
			else
			if (envoyArrived)
				addMessage(texts[10][45], -1, -1);
			else
				addMessage(texts[10][44], -1, -1);
		String repShort = "";
		// When playerStats[4] is exactly -3 or playerStats[5] is positive, part of goldBonus goes
		// to playerStats[4]: at most playerStats[4] + 20, after resetting values below -3 to 0.
		// The rest is added to resources[3].
		if (goldBonus > 0 && (playerStats[4] == -3 || playerStats[5] > 0))
		{
			if (playerStats[4] < -3)
				playerStats[4] = 0;
			int tax = Math.min(playerStats[4] + 20, goldBonus);
			playerStats[4] = tax;
			repShort = repShort + texts[10][48] + " " + tax + " " + texts[10][49] + " " + (tax + 20) + " " + texts[10][41];
			goldBonus -= tax;
			// playerStats[5] keeps the highest ratio seen, that part times 10 per person.
			// showTurnReport counts it three times.
			int ratio = tax * 10 / resources[1];
			if (ratio > playerStats[5])
				playerStats[5] = ratio;
		}
		if (goldBonus > 0)
		{
			resources[3] += goldBonus;
			repShort = repShort + goldBonus + " " + texts[10][47];
		}
		if (repShort != "")
			addMessage(repShort, -1, -1);
		for (int r = 0; r < levelTable[playerStats[14]][1]; r++)
		{
			int rx = GameMidlet.nextRandom() % mapCols;
			int ry = GameMidlet.nextRandom() % mapRows;
			// An event is skipped for empty, water or building cells, for settlements of 3
			// buildings or fewer, and when r % 11 is at most the cell's threat. Threat 10 or more
			// therefore blocks events entirely.
			if (occupants[ry][rx] == 0 || counts[10] <= 3 || terrain[ry][rx] == 8 || terrain[ry][rx] >= 11 || GameMidlet.nextRandom() % 11 <= cellThreat[ry][rx])
				continue;
			// Roll 0 also costs a person and a further 1000 from playerStats[0]. Every event
			// lowers threat around it, and cells pushed below zero are cleared.
			int disaster = GameMidlet.nextRandom() % 4;
			if (disaster == 0)
			{
				resources[1]--;
				playerStats[0] -= 1000;
			}
			playerStats[0] -= 1000;
			addMessage(texts[10][19 + disaster], rx, ry);
			cellThreat[ry][rx] += threatDecay[0];
			for (int n = 0; n < 36; n++)
			{
				int nx = rx + (n >= 6 ? n < 18 ? ringNeighbors[ry % 2][n - 6][0] : outerNeighbors[ry % 2][n - 18][0] : hexNeighbors[ry % 2][n][0]);
				int ny = ry + (n >= 6 ? n < 18 ? ringNeighbors[ry % 2][n - 6][1] : outerNeighbors[ry % 2][n - 18][1] : hexNeighbors[ry % 2][n][1]);
				if (isInBounds(nx, ny))
				{
					cellThreat[ny][nx] += threatDecay[n >= 6 ? n < 18 ? 2 : 3 : 1];
					if (cellThreat[ny][nx] < 0)
						clearCell(nx, ny);
				}
			}
		}

		// One turn in 18 on average, a fire walks from a random cell and turns terrain 1 and 2
		// into 3. The message points to the last cell burned, and only burned cells with threat of
		// at least 0 trigger it.
		if (GameMidlet.nextRandom() % 18 == 0)
		{
			int originX = GameMidlet.nextRandom() % mapCols;
			int originY = GameMidlet.nextRandom() % mapRows;
			int flipX = originX;
			int flipY = originY;
			int burnedCells = 0;
			for (int i = GameMidlet.nextRandom() % 12 + 3; i > 0; i--)
			{
				if (terrain[originY][originX] == 1 || terrain[originY][originX] == 2)
				{
					terrain[originY][originX] = 3;
					flipX = originX;
					flipY = originY;
					if (cellThreat[originY][originX] >= 0)
						burnedCells++;
				}
				int d = GameMidlet.nextRandom() % 6;
				int nx = originX + hexNeighbors[originY % 2][d][0];
				int ny = originY + hexNeighbors[originY % 2][d][1];
				if (isInBounds(nx, ny))
				{
					originX = nx;
					originY = ny;
				}
			}

			if (burnedCells > 0)
				addMessage(texts[10][64], flipX, flipY);
		}
		for (int x = 0; x < mapCols; x++)
			for (int y = 0; y < mapRows; y++)
			{
				// Threat rises by one toward 5 where routes are present and falls by one toward
				// -10 elsewhere. Negative cells lose their occupant. Values below -10 move back up
				// by one on even months.
				if (hasNearbyPresence(x, y) && cellThreat[y][x] < 5)
					cellThreat[y][x]++;
				else
				if (cellThreat[y][x] > -10)
					cellThreat[y][x]--;
				if (cellThreat[y][x] < 0)
					clearCell(x, y);
				if (cellThreat[y][x] < -10 && playerStats[3] % 2 == 0)
					cellThreat[y][x]++;
			}

		// Routes and buildings may have changed, so distances are rebuilt before the next turn's
		// cost checks.
		computeDistances();
		// Upkeep matches computeStatDeltas, but buildings finished this turn are left out of the
		// per-building charges.
		int growthBonus = Math.min(foodProduction / 4, counts[5] * 10);
		resources[4] += growthBonus;
		resources[3] -= resources[1];
		resources[4] -= resources[1] / 4;
		resources[4] -= (counts[10] - deathsThisTurn) / 2;
		resources[5] -= (counts[10] - deathsThisTurn) / 3;
		if (resources[4] < 0)
			resources[4] = 0;
		if (resources[5] < 0)
			resources[5] = 0;
		boolean lowMoney = false;
		if (resources[3] < 0)
		{
			// A deficit in resources[3] costs half of it in people, rounded down. For example, -10
			// loses 5, and resources[3] is reset to 0.
			int deficitLoss = -resources[3] / 2;
			resources[1] -= deficitLoss;
			addMessage(texts[10][34] + " " + deficitLoss + " " + texts[10][35], -1, -1);
			resources[3] = 0;
			lowMoney = true;
		}
		// Ceiling for resources[3]. Any amount over the ceiling plus 24 loses a third of the
		// excess over the ceiling: a ceiling of 120 with 180 held loses 20.
		playerStats[11] = counts[10] * 25 + counts[8] * 125 + 70;
		if (resources[3] > playerStats[11] + 24)
		{
			int excess = (resources[3] - playerStats[11]) / 3;
			resources[3] -= excess;
			addMessage(excess + " " + texts[10][38], -1, -1);
		}
		if (resources[1] > 0)
		{
			// Growth accumulates random points scaled by population. Every 180 points yields a
			// newcomer, less a random 0 to 6. Population is capped at 5 per building plus 7.
			playerStats[10] += GameMidlet.nextRandom() % (resources[1] * 2);
			int newPeople = playerStats[10] / 180 - GameMidlet.nextRandom() % 7;
			if (newPeople > 0)
				playerStats[10] -= 180 * newPeople;
			else
				newPeople = 0;
			int capacity = counts[10] * 5 + 7;
			if (!lowMoney)
			{
				if (newPeople > 0)
				{
					resources[1] += newPeople;
					if (resources[1] > capacity)
					{
						resources[1] = capacity;
						addMessage(texts[10][36], -1, -1);
					} else
					{
						addMessage(newPeople + " " + texts[10][65], -1, -1);
					}
					newPeople = 0;
				}
				// Newcomer offers (weight -12) come with a chance of about min(playerStats[0],
				// 2000) in 36000 per turn, and only in a turn that added no one by growth.
				if (newPeople >= 0 && Math.min(playerStats[0], 2000) > GameMidlet.nextRandom() % 18000 * 2)
				{
					int migrants = 2 + GameMidlet.nextRandom() % 4;
					if (resources[1] + migrants > capacity)
					{
						addMessage(texts[10][36], -1, -1);
					} else
					{
						addMessage(migrants + " " + texts[10][63], -12, migrants);
					}
				}
			}
			// A negative playerStats[0] risks losing 2 to 5 people; the more negative it is, the
			// likelier the loss.
			if (playerStats[0] < -(GameMidlet.nextRandom() % 18000))
			{
				int unrestLoss = -(2 + GameMidlet.nextRandom() % 4);
				addMessage(-unrestLoss + " " + texts[10][35], -1, -1);
				resources[1] += unrestLoss;
			}
		}
		if (resources[1] <= 0)
		{
			addMessage(texts[10][37], -10, 0);
		} else
		{
			playerStats[0] += moraleDrift[playerStats[2]];
			int target = Math.min(influenceSum * 800 / resources[1] - 1000, 2500);
			// playerStats[0] moves 15% of the way toward the influence target, capped at 2500. At
			// 0 with a target of 1000 it gains 150.
			playerStats[0] += (target - playerStats[0]) * 3 / 20;
			if (playerStats[4] > 0)
				playerStats[0] += playerStats[4] * 10 / resources[1];
			updateStats();
			// The new rating is added to the running sum that showTurnReport averages over
			// playerStats[8] turns.
			playerStats[7] += playerStats[9];
		}
		playerStats[8]++;
		if (prevTier >= 2 && playerStats[9] < 2)
			addMessage(texts[10][27], -1, -1);
		if (playerStats[9] < playerStats[15])
			playerStats[15] = playerStats[9];
		foodWarned = false;
		woodWarned = false;
		stoneWarned = false;
		if (playerStats[8] % 60 == 0)
			showTurnReport();
	}

	/**
	 * Builds the cell menu. enabledButtons decides which items appear, while menuEnabled records,
	 * per item, whether a matching building nearby will highlight it. Order: messages (21) first,
	 * view (23) for occupied cells, then enabled ids in ascending order.
	 */
	private void buildCellMenu()
	{
		boolean enabledButtons[] = new boolean[24];
		for (int i = 0; i < 24; i++)
		{
			enabledButtons[i] = false;
			menuEnabled[i] = false;
		}

		byte terrainKind = terrain[cursorY][cursorX];
		switch(terrainKind)
		{
		case 1:
		case 2:
			enabledButtons[1] = true;
			enabledButtons[2] = true;
			enabledButtons[7] = true;
			enabledButtons[5] = true;
			break;

		case 3:
		case 5:
			enabledButtons[3] = true;
			enabledButtons[10] = true;
			break;

		case 4:
			enabledButtons[3] = true;
			enabledButtons[10] = true;
			enabledButtons[5] = true;
			break;

		case 6:
			enabledButtons[7] = true;
			break;

		case 7:
			enabledButtons[5] = true;
			break;

		case 8:
			enabledButtons[8] = true;
			break;

		case 9:
			enabledButtons[6] = true;
			enabledButtons[10] = true;
			break;

		default:
			if (terrainKind >= 11)
				enabledButtons[12] = true;
			break;
		}
		// Scans two rings, skipping sites, for buildings that unlock or highlight actions. A
		// kind-17 building that is adjacent also allows item 11.
		for (int n = 0; n < 18; n++)
		{
			int nx = cursorX + (n >= 6 ? ringNeighbors[cursorY % 2][n - 6][0] : hexNeighbors[cursorY % 2][n][0]);
			int ny = cursorY + (n >= 6 ? ringNeighbors[cursorY % 2][n - 6][1] : hexNeighbors[cursorY % 2][n][1]);
			if (!isInBounds(nx, ny))
				continue;
			byte neighborTerrain = terrain[ny][nx];
			if (occupants[ny][nx] == 6)
				continue;
			if (neighborTerrain == 11)
			{
				if (terrainKind != 9 && terrainKind != 4)
				{
					if (terrainKind == 5)
						enabledButtons[9] = true;
					else
					if (terrainKind == 10)
						enabledButtons[14] = true;
				} else
				{
					enabledButtons[4] = true;
					enabledButtons[13] = true;
				}
			} else
			if (neighborTerrain == 12)
			{
				menuEnabled[1] = true;
				menuEnabled[2] = true;
			} else
			if (neighborTerrain == 15)
				menuEnabled[7] = true;
			else
			if (neighborTerrain == 14)
				menuEnabled[5] = true;
			else
			if (neighborTerrain == 13)
				menuEnabled[8] = true;
			else
			if (neighborTerrain == 17)
			{
				menuEnabled[6] = true;
				if (n < 6)
					enabledButtons[11] = true;
			}
		}

		if (hasNearbyPresence(cursorX, cursorY) || terrain[cursorY][cursorX] == 17)
			enabledButtons[11] = true;
		if (distanceMap[cursorY][cursorX] < 9)
			menuEnabled[6] = true;
		enabledButtons[22] = true;
		enabledButtons[19] = true;
		enabledButtons[18] = true;
		enabledButtons[16] = true;
		menuCount = 0;
		if (messageHead != null)
			menuItems[menuCount++] = 21;
		// An occupied cell offers only clear, view and the global items, because all placement
		// items 1 to 14 are removed.
		if (occupants[cursorY][cursorX] != 0)
		{
			enabledButtons[15] = true;
			menuItems[menuCount++] = 23;
			for (int i = 1; i <= 14; i++)
				enabledButtons[i] = false;

		}
		// Cells with negative threat offer no placement items.
		if (cellThreat[cursorY][cursorX] < 0)
			for (int i = 1; i <= 14; i++)
				enabledButtons[i] = false;

		for (int i = 0; i < 24; i++)
			if (enabledButtons[i])
				menuItems[menuCount++] = i;

		// Pads to four entries with 0, because paint reads the menuScroll-1 to menuScroll+2
		// entries, 0 to 3 at the start.
		for (int i = menuCount; i < 4; i++)
			menuItems[i] = 0;

		listSelection = 0;
		menuScroll = 1;
		state = 1;
	}

	/**
	 * Lists the directions in which a route can start: the way leads onto the map, no route exists
	 * that way yet, and the cell is kind 17, a route already links at that corner or the one
	 * before it, or one of the neighbours in directions d-1, d and d+1 is kind 17. The first
	 * choice's worker preview is applied at once; with no choice the picker does not open.
	 */
	private static final void buildBuildMenu()
	{
		int count = 0;
		for (int direction = 0; direction < 6; direction++)
		{
			boolean enabled = false;
			if (!hasFlag(cursorX, cursorY, direction) && isInBounds(cursorX + hexNeighbors[cursorY % 2][direction][0], cursorY + hexNeighbors[cursorY % 2][direction][1]))
			{
				if (hasBlockedSide(cursorX, cursorY, direction) || hasBlockedSide(cursorX, cursorY, (direction + 5) % 6))
					enabled = true;
				if (terrain[cursorY][cursorX] == 17)
					enabled = true;
				// far values 5, 6 and 7 modulo 6 select the neighbours one turn counter-clockwise,
				// straight ahead and one turn clockwise.
				for (int far = 5; far <= 7; far++)
				{
					int nx = cursorX + hexNeighbors[cursorY % 2][(direction + far) % 6][0];
					int ny = cursorY + hexNeighbors[cursorY % 2][(direction + far) % 6][1];
					if (isInBounds(nx, ny) && terrain[ny][nx] == 17)
						enabled = true;
				}

				if (enabled)
					menuItems[count++] = direction;
			}
		}

		if (count == 0)
			return;
		menuCount = count;
		subSelection = 0;
		setCellAmount(calcDamage(cursorX, cursorY, menuItems[subSelection], 0), cursorX, cursorY);
		state = 4;
	}

	/**
	 * Paints in layers: terrain, occupants and shading for negative threat, except on full-screen
	 * modes; then routes; the cursor; a blinking mail icon; then the overlay for the current mode,
	 * the cell info panel, and the two-line hint bar at the bottom.
	 */
	protected void paint(Graphics g)
	{
		g.setFont(font);
		int centerX = screenWidth / 2;
		int centerY = (screenHeight - topBarHeight) / 2;
		int relX = cursorX - cameraX;
		int relY = cursorY - cameraY;
		int tileOffsetX = (panelTileWidth - cellWidth + 2) / 2;
		int tileOffsetY = (panelTileHeight - cellHeight + 2) / 2;
		panelOnRight = relX > 0;
		if (state != 8 && state != 7 && state != 9 && state != 5 && state != 2)
		{
			for (int r = -visibleRadiusY; r <= visibleRadiusY; r++)
			{
				int baseY = centerY + r * rowPixelHeight - panelTileHeight / 2;
				for (int c = -visibleRadiusX; c <= visibleRadiusX; c++)
				{
					int mapX = cameraX + c;
					int mapY = cameraY + r;
					byte occupant;
					byte threat;
					byte terrainKind;
					if (mapX >= 0 && mapX < mapCols && mapY >= 0 && mapY < mapRows)
					{
						terrainKind = terrain[mapY][mapX];
						occupant = occupants[mapY][mapX];
						threat = cellThreat[mapY][mapX];
					} else
					{
						occupant = threat = terrainKind = 0;
					}
					// Odd rows shift left by rowStagger and even rows shift right, which produces
					// the hex offset on screen.
					int drawX = centerX + c * tileWidth + (mapY % 2 != 0 ? -rowStagger : rowStagger) - tileWidth / 2;
					drawImageClipped(g, images[8], panelTileWidth * terrainKind, 0, drawX, baseY, panelTileWidth, panelTileHeight);
					if (occupant != 0)
						drawImageClipped(g, images[7], (cellWidth - 2) * (occupant - 1), 0, drawX + tileOffsetX, baseY + tileOffsetY, cellWidth - 2, cellHeight - 2);
					if (threat < 0)
						drawImageClipped(g, images[12], 0, 0, drawX, baseY, panelTileWidth, panelTileHeight);
				}

			}

		}
		for (int r = -visibleRadiusY; r <= visibleRadiusY; r++)
		{
			int baseY = centerY + r * rowPixelHeight - panelTileHeight / 2;
			for (int c = -visibleRadiusX; c <= visibleRadiusX; c++)
			{
				int mapX = cameraX + c;
				int mapY = cameraY + r;
				byte occupant;
				byte directionFlags;
				if (mapX >= 0 && mapX < mapCols && mapY >= 0 && mapY < mapRows)
				{
					directionFlags = cellFlags[mapY][mapX];
					occupant = occupants[mapY][mapX];
				} else
				{
					occupant = directionFlags = 0;
				}
				int drawX = centerX + c * tileWidth + (mapY % 2 != 0 ? -rowStagger : rowStagger) - tileWidth / 2;
				if (occupant == 11)
				{
					// Pending routes use frames 3 to 5 of images[11] and built routes use frames 0
					// to 2, chosen by direction modulo 3.
					byte facing = cellValues[mapY][mapX];
					drawImageClipped(g, images[11], unitWidth * (facing % 3 + 3), 0, drawX + directionPixelOffsets[facing][0], baseY + directionPixelOffsets[facing][1], unitWidth, unitHeight);
				}
				// Only directions 5, 0 and 1 are drawn from each cell. Their opposites, 2, 3 and
				// 4, are set on the neighbouring cell, so every route is drawn once.
				if (directionFlags != 0)
					for (int d = -1; d <= 1; d++)
					{
						int dir = (d + 6) % 6;
						if ((directionFlags >> dir & 1) == 1)
							drawImageClipped(g, images[11], unitWidth * (dir % 3), 0, drawX + directionPixelOffsets[dir][0], baseY + directionPixelOffsets[dir][1], unitWidth, unitHeight);
					}

			}

		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(images[0], centerX + relX * tileWidth + (cursorY % 2 != 0 ? -rowStagger : rowStagger) - tileWidth / 2, centerY + relY * rowPixelHeight + panelTileHeight - panelTileHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
		if (messageHead != null && state != 5)
		{
			repaintFlag = true;
			if (animFrame < 12)
			{
				drawImageClipped(g, images[7], (cellWidth - 2) * 20, 0, 4, 4, cellWidth - 2, cellHeight - 2);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		hintBottom = "";
		hintTop = "";
		if (state == 0)
		{
			hintTop = texts[0][terrain[cursorY][cursorX] - 1];
			if (occupants[cursorY][cursorX] != 0)
				hintBottom = texts[1][occupants[cursorY][cursorX] - 1];
			else
				hintBottom = "";
		} else
		if (state == 6)
		{
			hintTop = texts[0][terrain[cursorY][cursorX] - 1];
			hintBottom = texts[10][8];
		}

		if (state == 5)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xEDDFBF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawTextLines(messageHead.label, centerX, arrowHeight, g, (screenHeight - 2 * arrowHeight) / font.getHeight(), 0, false);
			if (listSelection > 0)
				drawImageClipped(g, images[5], 0, 0, centerX - arrowWidth / 2, 0, arrowWidth, arrowHeight);
			if (listSelection < menuCount - 1)
				drawImageClipped(g, images[5], 0, arrowHeight, centerX - arrowWidth / 2, screenHeight - arrowHeight, arrowWidth, arrowHeight);
		} else
		if (state == 4)
		{
			hintTop = texts[7][2];
			hintBottom = texts[7][3];
			if (animFrame < 12)
			{
				int directionN = menuItems[subSelection];
				int elemY = centerY + relY * rowPixelHeight - panelTileHeight / 2;
				int elemX = centerX + relX * tileWidth + (cursorY % 2 != 0 ? -rowStagger : rowStagger) - tileWidth / 2;
				drawImageClipped(g, images[11], unitWidth * (directionN % 3), 0, elemX + directionPixelOffsets[directionN][0], elemY + directionPixelOffsets[directionN][1], unitWidth, unitHeight);
			}
		} else
		if (state == 1)
		{
			int offsets[][] = {
				{
					0, 0
				}
			};
			// The menu panel is placed on the side away from the cursor so it does not cover the
			// selected cell.
			if (!panelOnRight)
				offsets[0][0] = screenWidth - cellWidth - 2 * panelInsetX;
			int panelHeight = 2 * cellHeight + panelInsetY;
			int topY = (centerY + offsets[0][1]) - panelHeight;
			int panelX = offsets[0][0];
			drawTiledImage(images[2], cellWidth, cellHeight, 1, 4, g, panelX, topY);
			for (int row = -1; row <= 2; row++)
			{
				if (menuItems[menuScroll + row] == 23)
					drawImageClipped(g, images[6], (cellWidth - 2) * 1, 0, panelX + panelInsetX + 1, topY + panelInsetY + 1 + cellHeight * (row + 1), cellWidth - 2, cellHeight - 2);
				else
				if (menuItems[menuScroll + row] > 0)
					drawImageClipped(g, images[7], (cellWidth - 2) * (menuItems[menuScroll + row] - 1), 0, panelX + panelInsetX + 1, topY + panelInsetY + 1 + cellHeight * (row + 1), cellWidth - 2, cellHeight - 2);
				if (keyCodes[menuItems[menuScroll + row]] != 0)
				{
					// Shortcut digits are drawn beside the panel, on the outside edge.
					int keyX = panelOnRight ? (panelX + 2 * panelInsetX + cellWidth) + 1 : (panelX - cellWidth) - 1;
					int keyY = topY + panelInsetY + 1 + cellHeight * (row + 1);
					GameMidlet.drawCenteredText(keyLabels[menuItems[menuScroll + row]], g, keyX + cellWidth / 2, keyY + (cellHeight - font.getHeight()) / 2);
				}
				if (listSelection == menuScroll + row)
					g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(images[1], panelX + panelInsetX, topY + panelInsetY + cellHeight * (row + 1), Graphics.TOP | Graphics.LEFT);
			}

			if (menuScroll - 1 > 0)
				drawImageClipped(g, images[5], 0, 0, panelX + arrowInsetX, topY, arrowWidth, arrowHeight);
			if (menuScroll + 3 < menuCount)
				drawImageClipped(g, images[5], 0, arrowHeight, panelX + arrowInsetX, topY + panelInsetY + 4 * cellHeight, arrowWidth, arrowHeight);
			g.setClip(0, 0, screenWidth, screenHeight);
			hintTop = texts[1][menuItems[listSelection] - 1];
			hintBottom = "";
		} else
		if (state == 3)
		{
			int panelHeight = 3 * panelTileHeight / 2 + panelInsetY;
			int topY = centerY - panelHeight;
			int tileX = panelOnRight ? 0 : screenWidth - images[4].getWidth();
			drawTiledImage(images[4], panelTileWidth, panelTileHeight, 1, 3, g, tileX, topY);
			for (int i = -1; i <= 1; i++)
			{
				drawImageClipped(g, images[8], panelTileWidth * (11 + menuScroll + i), 0, tileX + panelInsetX + 1, topY + panelInsetY + 1 + panelTileHeight * (i + 1), panelTileWidth, panelTileHeight);
				if (listSelection == menuScroll + i)
				{
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(images[3], tileX + panelInsetX, topY + panelInsetY + panelTileHeight * (i + 1), Graphics.TOP | Graphics.LEFT);
				}
			}

			if (menuScroll - 1 > 0)
				drawImageClipped(g, images[5], 0, 0, tileX + arrowInsetX, topY, arrowWidth, arrowHeight);
			if (menuScroll + 2 < menuCount)
				drawImageClipped(g, images[5], 0, arrowHeight, tileX + arrowInsetX, topY + panelInsetY + 3 * panelTileHeight, arrowWidth, arrowHeight);
			hintTop = texts[0][menuItems[listSelection] + 11 - 1];
			hintBottom = "";
		} else
		if (state == 9)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(255, 255, 255);
			g.drawString(texts[8][12] + " " + (playerStats[8] + 16) / 12 + ", " + texts[8][playerStats[3]], centerX, 1, Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < 5; i++)
			{
				int boxX = i >= 3 ? centerX + 8 : 8;
				int boxY = cellHeight + (i >= 3 ? (i - 3) * cellHeight : i * cellHeight);
				drawImageClipped(g, images[6], i * (cellWidth - 2), 0, boxX, boxY, cellWidth - 2, cellHeight - 2);
				g.setClip(0, 0, screenWidth, screenHeight);
				String message = String.valueOf(resources[i + 1]);
				if (i == 1)
					message = playerStats[1] + "/" + message;
				else
				if (statDeltas[i + 1] > 0)
					message = message + "+" + statDeltas[i + 1];
				else
				if (statDeltas[i + 1] < 0)
					message = message + "-" + -statDeltas[i + 1];
				GameMidlet.drawText(message, g, boxX + cellWidth, boxY + textBaseline);
			}

			drawTextLines(messageText, centerX, messageY, g, messageLines, 0xffffffff, true);
		} else
		if (state == 8)
		{
			byte occupant = occupants[cursorY][cursorX];
			boolean highlighted = isCellHighlighted(cursorX, cursorY);
			byte produced = cellAmounts[cursorY][cursorX];
			byte minAmount = buildingRules[occupant][highlighted ? 0 : 1];
			byte maxAmount = buildingRules[occupant][highlighted ? 4 : 5];
			// Output per turn with the current workers, at the highlight step. For one-off jobs it
			// is replaced just below by the turns left, rounded up.
			int production = buildingRules[occupant][3] * produced / minAmount;
			byte iconIndex = buildingRules[occupant][2];
			if (occupant == 7 && terrain[cursorY][cursorX] != 6)
				production /= 2;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(255, 255, 255);
			g.drawString(texts[7][1], centerX, 3, Graphics.TOP | Graphics.HCENTER);
			int boxCoords[][] = new int[3][2];
			boxCoords[0][0] = centerX - cellWidth / 2;
			boxCoords[0][1] = cellHeight - 2;
			boxCoords[1][0] = centerX - 3 * cellWidth;
			boxCoords[1][1] = cellHeight * 2;
			boxCoords[2][0] = centerX - cellWidth;
			boxCoords[2][1] = cellHeight * 3;
			drawImageClipped(g, images[7], (cellWidth - 2) * (occupant - 1), 0, boxCoords[0][0], boxCoords[0][1], cellWidth - 2, cellHeight - 2);
			drawImageClipped(g, images[6], (cellWidth - 2) * 1, 0, boxCoords[1][0], boxCoords[1][1], cellWidth - 2, cellHeight - 2);
			GameMidlet.drawCenteredText(String.valueOf(produced), g, boxCoords[1][0] + cellWidth + cellWidth / 2, boxCoords[1][1] + textBaseline);
			if (occupant == 3 || occupant == 10 || occupant == 4 || occupant == 6 || occupant == 11 || occupant == 13 || occupant == 12)
			{
				if (occupant == 12)
					production = 1;
				else
					production = (buildingRules[occupant][highlighted ? 6 : 7] + produced - 1) / produced;
				drawImageClipped(g, images[7], (cellWidth - 2) * 15, 0, boxCoords[1][0] + cellWidth * 4, boxCoords[1][1], cellWidth - 2, cellHeight - 2);
			} else
			{
				if (occupant == 9)
					production = 50 * Math.abs(cellValues[cursorY][cursorX]) / 100;
				if (occupant == 14)
					production = 40 * Math.abs(cellValues[cursorY][cursorX]) / 100;
				drawImageClipped(g, images[6], (cellWidth - 2) * 6, 0, boxCoords[1][0] + cellWidth * 2, boxCoords[1][1], (cellWidth - 2) * 2, cellHeight - 2);
				drawImageClipped(g, images[6], (cellWidth - 2) * (iconIndex - 1), 0, boxCoords[1][0] + cellWidth * 4, boxCoords[1][1], cellWidth - 2, cellHeight - 2);
			}
			GameMidlet.drawCenteredText(String.valueOf(production), g, boxCoords[1][0] + cellWidth * 5 + cellWidth / 2, boxCoords[1][1] + textBaseline);
			drawImageClipped(g, images[7], (cellWidth - 2) * 19, 0, boxCoords[2][0], boxCoords[2][1], cellWidth - 2, cellHeight - 2);
			drawImageClipped(g, images[7], (cellWidth - 2) * 14, 0, boxCoords[2][0] + cellWidth, boxCoords[2][1], cellWidth - 2, cellHeight - 2);
			if (subSelection == 0)
			{
				if (produced < maxAmount)
					drawImageClipped(g, images[5], 0, 0, boxCoords[1][0] + (cellWidth - 2) / 2 - arrowWidth / 2, boxCoords[1][1] - arrowHeight + 1, arrowWidth, arrowHeight);
				if (produced > minAmount)
					drawImageClipped(g, images[5], 0, arrowHeight, boxCoords[1][0] + (cellWidth - 2) / 2 - arrowWidth / 2, boxCoords[1][1] + cellWidth - 3, arrowWidth, arrowHeight);
				// When the minimum equals the maximum the worker box cannot change, so the
				// selection moves to confirm.
				if (minAmount == maxAmount)
					subSelection = 1;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			if (subSelection == 0)
				g.drawImage(images[1], boxCoords[1][0] - 1, boxCoords[1][1] - 1, Graphics.TOP | Graphics.LEFT);
			else
			if (subSelection == 1)
				g.drawImage(images[1], boxCoords[2][0] - 1, boxCoords[2][1] - 1, Graphics.TOP | Graphics.LEFT);
			else
			if (subSelection == 2)
				g.drawImage(images[1], boxCoords[2][0] + cellWidth - 1, boxCoords[2][1] - 1, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawTextLines(messageText, centerX, messageY, g, messageLines, 0xffffffff, true);
		} else
		if (state == 7)
		{
			byte terrainKind = terrain[cursorY][cursorX];
			boolean highlighted = isCellHighlighted(cursorX, cursorY);
			byte produced = cellAmounts[cursorY][cursorX];
			int production = (cellValues[cursorY][cursorX] + produced - 1) / produced;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(255, 255, 255);
			g.drawString(texts[7][1], centerX, 3, Graphics.TOP | Graphics.HCENTER);
			int boxCoords[][] = new int[3][2];
			boxCoords[0][0] = centerX;
			boxCoords[0][1] = cellHeight + 1;
			boxCoords[1][0] = (centerX - (cellWidth * 6) / 2) + 1;
			boxCoords[1][1] = cellHeight + panelTileHeight + 1;
			boxCoords[2][0] = (centerX - (cellWidth * 6) / 2) + 1;
			boxCoords[2][1] = cellHeight * 2 + panelTileHeight + 1;
			drawImageClipped(g, images[8], terrainKind * panelTileWidth, 0, boxCoords[0][0] - panelTileWidth / 2, boxCoords[0][1], panelTileWidth, panelTileHeight);
			drawImageClipped(g, images[6], (cellWidth - 2) * 3, 0, boxCoords[1][0], boxCoords[1][1], cellWidth - 2, cellHeight - 2);
			GameMidlet.drawText(buildingCosts[terrainKind - 11][1] + "/" + resources[4], g, boxCoords[1][0] + cellWidth, boxCoords[1][1] + textBaseline);
			drawImageClipped(g, images[6], (cellWidth - 2) * 1, 0, boxCoords[1][0] + cellWidth * 3, boxCoords[1][1], cellWidth - 2, cellHeight - 2);
			GameMidlet.drawCenteredText(String.valueOf(produced), g, boxCoords[1][0] + cellWidth * 4 + cellWidth / 2 - 1, boxCoords[1][1] + textBaseline);
			drawImageClipped(g, images[6], (cellWidth - 2) * 4, 0, boxCoords[2][0], boxCoords[2][1], cellWidth - 2, cellHeight - 2);
			GameMidlet.drawText(buildingCosts[terrainKind - 11][2] + "/" + resources[5], g, boxCoords[2][0] + cellWidth, boxCoords[2][1] + textBaseline);
			drawImageClipped(g, images[7], (cellWidth - 2) * 15, 0, boxCoords[2][0] + cellWidth * 3, boxCoords[2][1], cellWidth - 2, cellHeight - 2);
			GameMidlet.drawText(String.valueOf(production), g, boxCoords[1][0] + cellWidth * 4, boxCoords[2][1] + textBaseline);
			drawImageClipped(g, images[7], (cellWidth - 2) * 19, 0, boxCoords[1][0] + cellWidth * 5, boxCoords[1][1], cellWidth - 2, cellHeight - 2);
			drawImageClipped(g, images[7], (cellWidth - 2) * 14, 0, boxCoords[2][0] + cellWidth * 5, boxCoords[2][1], cellWidth - 2, cellHeight - 2);
			g.setClip(0, 0, screenWidth, screenHeight);
			int selectionX = 0;
			int selectionY = 0;
			if (subSelection == 0)
			{
				selectionX = boxCoords[1][0] + cellWidth * 4 - 1;
				selectionY = boxCoords[1][1] - 1;
			} else
			if (subSelection == 1)
			{
				selectionX = boxCoords[1][0] + cellWidth * 5 - 1;
				selectionY = boxCoords[1][1] - 1;
			} else
			if (subSelection == 2)
			{
				selectionX = boxCoords[2][0] + cellWidth * 5 - 1;
				selectionY = boxCoords[2][1] - 1;
			}
			g.drawImage(images[1], selectionX, selectionY, Graphics.TOP | Graphics.LEFT);
			if (subSelection == 0)
			{
				if (produced < cellValues[cursorY][cursorX])
					drawImageClipped(g, images[5], 0, 0, selectionX + cellWidth / 2 - arrowWidth / 2, selectionY - arrowHeight + 1, arrowWidth, arrowHeight);
				if (produced > 1)
					drawImageClipped(g, images[5], 0, arrowHeight, selectionX + cellWidth / 2 - arrowWidth / 2, selectionY + cellHeight - 1, arrowWidth, arrowHeight);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			drawTextLines(messageText, centerX, infoPanelY, g, panelLines, 0xffffffff, true);
		} else
		if (state == 2)
		{
			repaintFlag = true;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The overview draws each cell as a small tile, shifting even rows half a tile right.
			// The cursor cell blinks to tile 0.
			int startX = centerX - (mapCols * overviewTileWidth) / 2 - 2;
			int startY = centerY - (mapRows * overviewRowStep) / 2;
			drawTiledImage(images[9], cellWidth, cellHeight, panelColumns, maxOverviewRows, g, centerX - (panelColumns * cellWidth) / 2 - overviewInsetX, centerY - (maxOverviewRows * cellHeight) / 2 - overviewInsetY);
			for (int x = 0; x < mapCols; x++)
				for (int y = 0; y < mapRows; y++)
				{
					byte tileIndex;
					if (x == cursorX && y == cursorY && animFrame < 12)
						tileIndex = 0;
					else
					if (terrain[y][x] >= 11)
						tileIndex = 11;
					else
						tileIndex = terrain[y][x];
					drawImageClipped(g, images[10], overviewTileWidth * tileIndex, 0, startX + x * overviewTileWidth + (y % 2 == 0 ? overviewTileWidth / 2 : 0), startY + y * overviewRowStep, overviewTileWidth, overviewTileHeight);
				}

		}
		// Info panel for the cell under the cursor
		if (state == 0 && (occupants[cursorY][cursorX] != 0 || terrain[cursorY][cursorX] >= 11 && cellAmounts[cursorY][cursorX] > 0) || state == 4)
		{
			byte occupant = occupants[cursorY][cursorX];
			byte produced = cellAmounts[cursorY][cursorX];
			byte minAmount = buildingRules[occupant][isCellHighlighted(cursorX, cursorY) ? 0 : 1];
			int production = 0;
			byte iconIndex = buildingRules[occupant][2];
			if (occupant == 6 || occupant == 3 || occupant == 10 || occupant == 4 || occupant == 13)
				production = (cellValues[cursorY][cursorX] + produced - 1) / produced;
			else
			if (state == 4 || occupant == 11)
			{
				production = calcDamage(cursorX, cursorY, menuItems[subSelection], 1);
				iconIndex = 5;
			} else
			if (occupant == 12)
				production = 1;
			else
			if (occupant != 0)
				production = buildingRules[occupant][3] * produced / minAmount;
			if (occupant == 9 || occupant == 14)
				production = estimateYield(cursorX, cursorY);
			if (occupant == 7 && terrain[cursorY][cursorX] != 6)
				production /= 2;
			int panelX = relX > 0 ? 0 : screenWidth - 2 * cellWidth - 2 * panelInsetX;
			int panelY = screenHeight - topBarHeight - 2 * cellHeight - 2 * panelInsetY;
			if (occupant == 1)
				panelY -= cellHeight;
			drawTiledImage(images[2], cellWidth, cellHeight, 2, occupant == 1 ? 3 : 2, g, panelX, panelY);
			drawImageClipped(g, images[6], (cellWidth - 2) * 1, 0, panelX + panelInsetX, panelY + panelInsetY, cellWidth - 2, cellHeight - 2);
			GameMidlet.drawText(String.valueOf(produced), g, panelX + panelInsetX + cellWidth, panelY + panelInsetY + textBaseline);
			if (occupant != 0 || state == 4)
			{
				if (iconIndex == 0)
					drawImageClipped(g, images[7], (cellWidth - 2) * 15, 0, panelX + panelInsetX, panelY + panelInsetY + cellHeight, cellWidth - 2, cellHeight - 2);
				else
					drawImageClipped(g, images[6], (cellWidth - 2) * (iconIndex - 1), 0, panelX + panelInsetX, panelY + panelInsetY + cellHeight, cellWidth - 2, cellHeight - 2);
				GameMidlet.drawText(String.valueOf(production), g, panelX + panelInsetX + cellWidth, panelY + panelInsetY + cellHeight + textBaseline);
				if (occupant == 1)
				{
					byte foodStored = cellValues[cursorY][cursorX];
					drawImageClipped(g, images[7], (cellWidth - 2) * 15, 0, panelX + panelInsetX, panelY + panelInsetY + cellHeight * 2, cellWidth - 2, cellHeight - 2);
					GameMidlet.drawText(String.valueOf(foodStored), g, panelX + panelInsetX + cellWidth, panelY + panelInsetY + cellHeight * 2 + textBaseline);
				}
			}
		}
		if (state < 7 && state != 5)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0, 0, 0);
			g.fillRect(0, screenHeight - topBarHeight, screenWidth, topBarHeight);
			g.setColor(255, 255, 255);
			// 0x20 | 4 is BOTTOM | LEFT, so the hints sit on the upper and lower halves of the
			// bar.
			g.drawString(hintTop, 1, screenHeight - topBarHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(hintBottom, 1, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		}
		animFrame += 12;
		if (animFrame > 24)
			animFrame = 0;
	}

	/**
	 * Sets the starting value for a cell's terrain: 32 plus r % 32 for terrain 1, r % 32 for
	 * terrain 2, 10 for terrain 10, and 0 otherwise.
	 */
	private static void initCellValue(int x, int y)
	{
		switch(terrain[y][x])
		{
		case 1:
			cellValues[y][x] = (byte)(32 + GameMidlet.nextRandom() % 32);
			break;

		case 2:
			cellValues[y][x] = (byte)(GameMidlet.nextRandom() % 32);
			break;

		case 5:
			cellValues[y][x] = 0;
			break;

		case 10:
			cellValues[y][x] = 10;
			break;

		default:
			cellValues[y][x] = 0;
			break;
		}
	}

	/**
	 * Puts the cursor and camera at the map centre, empties the message queue and the warnings,
	 * and refreshes the forecast before setting gamePhase to 1.
	 */
	private void resetGame()
	{
		state = 0;
		cursorX = mapCols / 2;
		cameraX = cursorX;
		cursorY = mapRows / 2;
		cameraY = cursorY;
		animFrame = 0;
		foodWarned = false;
		woodWarned = false;
		stoneWarned = false;
		clearMessages();
		clampCamera();
		computeStatDeltas();
		updateStats();
		gamePhase = 1;
	}

	/**
	 * Decides whether a route search may turn from corner fromDirection toward toDirection at cell
	 * (x, y). Corners of different parity never connect. Going straight needs the neighbour's edge
	 * two turns on. A turn needs this cell's edge: from 0 to 2 tests bit 1, and from 0 to 4 tests
	 * bit 0.
	 */
	private static final boolean isPathClear(int x, int y, int fromDirection, int toDirection)
	{
		if ((fromDirection + toDirection) % 2 != 0)
			return false;
		if (fromDirection == toDirection)
		{
			if (hasFlag(x + hexNeighbors[y % 2][fromDirection][0], y + hexNeighbors[y % 2][fromDirection][1], (fromDirection + 2) % 6))
				return true;
			return false;
		}
		if (hasFlag(x, y, (fromDirection + ((6 + toDirection - fromDirection) % 6 != 2 ? 0 : 1)) % 6))
			return true;
		return false;
	}

	/**
	 * Averages a unitDamage column over this cell and its neighbour in `direction`, counting
	 * terrain 10 and building kinds as terrain 9. Example, type 1 between terrain 1 and 9: (6 + 3
	 * + 1) / 2 = 5. The neighbour must lie on the map, since it is read without a bounds check.
	 */
	private static final byte calcDamage(int x, int y, int direction, int damageType)
	{
		byte defenseValue = terrain[y][x];
		byte attackValue = terrain[y + hexNeighbors[y % 2][direction][1]][x + hexNeighbors[y % 2][direction][0]];
		if (defenseValue >= 10)
			defenseValue = 9;
		if (attackValue >= 10)
			attackValue = 9;
		return (byte)((unitDamage[defenseValue - 1][damageType] + unitDamage[attackValue - 1][damageType] + 1) / 2);
	}

	/**
	 * True when any turn from this corner passes isPathClear, which means an existing route
	 * touches it.
	 */
	private static final boolean hasBlockedSide(int x, int y, int direction)
	{
		for (int i = 0; i < 6; i++)
			if (isPathClear(x, y, direction, i))
				return true;

		return false;
	}

	/**
	 * Writes the whole game to a record, in the order loadGame reads it back; distanceMap is left
	 * out because it is rebuilt on load. It is static so that quickSaveIfNeeded can call it
	 * without an instance. Any exception returns false.
	 */
	public static boolean saveGame(String fileName)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(mapCols);
			dos.writeInt(mapRows);
			dos.writeInt(cursorX);
			dos.writeInt(cursorY);
			for (int i = 0; i < 10; i++)
			{
				dos.writeInt(resources[i]);
				dos.writeInt(statDeltas[i]);
			}

			for (int i = 0; i < 16; i++)
				dos.writeInt(playerStats[i]);

			for (int i = 0; i < 11; i++)
				dos.writeByte(counts[i]);

			for (int row = 0; row < mapRows; row++)
			{
				for (int col = 0; col < mapCols; col++)
				{
					dos.writeByte(terrain[row][col]);
					dos.writeByte(occupants[row][col]);
					dos.writeByte(cellFlags[row][col]);
					dos.writeByte(cellAmounts[row][col]);
					dos.writeByte(cellValues[row][col]);
					dos.writeByte(cellThreat[row][col]);
				}
			}

			int messageCount = 0;
			for (LinkedEntry current = messageHead; current != null; current = LinkedEntry.getNext(current))
				messageCount++;

			LinkedEntry current = messageHead;
			dos.writeInt(messageCount);
			for (int i = 0; i < messageCount; i++)
			{
				dos.writeUTF(current.label);
				dos.writeInt(current.weight);
				dos.writeInt(current.count);
				current = LinkedEntry.getNext(current);
			}

			byte data[] = baos.toByteArray();
			dos.close();
			baos.close();
			return GameMidlet.writeRecord(fileName, data);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private static final void setCellHighlight(int x, int y, boolean active)
	{
		if (active)
			cellFlags[y][x] |= 0x40;
		else
			cellFlags[y][x] &= 0xbf;
	}

	/**
	 * Sets the description for a detail screen and its scroll range. hasOverlay picks the shorter
	 * text area of the construction detail. Example: 10 lines with 6 visible gives 5 positions.
	 */
	private static final void showMessage(String s, boolean hasOverlay)
	{
		menuCount = countLines(s);
		menuCount += 1 - (hasOverlay ? panelLines : messageLines);
		if (menuCount < 1)
			menuCount = 1;
		listSelection = 0;
		messageText = s;
	}

	/**
	 * Sets a cell's workers and adds the difference to the total. Raising a cell from 4 to 10 adds
	 * 6 to playerStats[1].
	 */
	private static final void setCellAmount(int amount, int x, int y)
	{
		playerStats[1] += amount - cellAmounts[y][x];
		cellAmounts[y][x] = (byte)amount;
	}

	public void showNotify()
	{
		// The task checks every 500 ms and repaints only when the flag is set. It plays a pending
		// sound once and then clears the tick count.
		if (tickTimer == null)
		{
			tickTimer = new Timer();
			tickTimer.scheduleAtFixedRate(new TimerTask() {

				public void run()
				{
					if (repaintFlag)
					{
						repaintFlag = false;
						requestRepaint();
					}
					if (pendingSoundTicks > 0)
					{
						pendingSoundTicks = 0;
						SoundEffects.play(pendingSound);
					}
				}
			}, 0L, 500L);
		}
	}

	/**
	 * Recomputes layout from the new screen size. It depends on the image sizes measured in
	 * initGame. Example: width 176 with tileWidth 36 gives visibleRadiusX = (88 - 6 + 36) / 36 =
	 * 3.
	 */
	protected void sizeChanged(int w, int h)
	{
		super.sizeChanged(w, h);
		screenWidth = w;
		screenHeight = h;
		panelColumns = (screenWidth - 10) / cellWidth;
		panelRows = (screenHeight - (topBarHeight + overviewInsetY * 2 + 10)) / cellHeight;
		maxOverviewRows = (screenHeight - 10) / cellHeight;
		messageLines = (screenHeight - 4 * cellHeight - 2 * arrowHeight) / font.getHeight();
		messageY = 4 * cellHeight + arrowHeight;
		panelLines = (screenHeight - 3 * cellHeight - panelTileHeight - 2 * arrowHeight) / font.getHeight();
		infoPanelY = panelTileHeight + 3 * cellHeight + arrowHeight;
		scrollLines = (panelRows * cellHeight - 8) / font.getHeight();
		panelWidth = cellWidth * panelColumns;
		visibleRadiusX = (screenWidth / 2 - 6 + tileWidth) / tileWidth;
		visibleRadiusY = (screenHeight - topBarHeight + rowPixelHeight) / 2 / rowPixelHeight;
		halfColsVisible = (screenWidth - tileWidth) / 2 / tileWidth;
		halfRowsVisible = (screenHeight - 30 - topBarHeight) / 2 / rowPixelHeight;
	}

	/**
	 * Moves a route search one step from a corner. Following the corner's own direction jumps to
	 * the matching corner two cells away, through ringNeighbors[2d+1], and reverses the direction
	 * (+3). Any other direction rotates to an adjacent corner of the same cell, +1 when the
	 * difference is 2 and -1 otherwise. The level always rises by one.
	 */
	private final TileNode nextPathNode(TileNode current, int direction)
	{
		if (current.direction == direction)
			return new TileNode(this, current.posX + ringNeighbors[current.posY % 2][direction * 2 + 1][0], current.posY + ringNeighbors[current.posY % 2][direction * 2 + 1][1], (byte)((direction + 3) % 6), (byte)(current.depth + 1));
		else
			return new TileNode(this, current.posX, current.posY, (byte)((current.direction + ((6 + direction - current.direction) % 6 != 2 ? 5 : 1)) % 6), (byte)(current.depth + 1));
	}

	/**
	 * Keeps the camera within at most 2 cells of the cursor, then keeps the half-window on the
	 * map. With 20 columns and halfColsVisible 1 the camera column stays between 1 and 18.
	 */
	private void clampCamera()
	{
		int clampRadius = Math.min(2, Math.min(halfColsVisible, halfRowsVisible));
		if (cameraX < cursorX - clampRadius)
			cameraX = cursorX - clampRadius;
		if (cameraX > cursorX + clampRadius)
			cameraX = cursorX + clampRadius;
		if (cameraY < cursorY - clampRadius)
			cameraY = cursorY - clampRadius;
		if (cameraY > cursorY + clampRadius)
			cameraY = cursorY + clampRadius;
		if (cameraX - halfColsVisible < 0)
			cameraX = halfColsVisible;
		if (cameraX + halfColsVisible >= mapCols)
			cameraX = (mapCols - halfColsVisible) - 1;
		if (cameraY - halfRowsVisible < 0)
			cameraY = halfRowsVisible;
		if (cameraY + halfRowsVisible >= mapRows)
			cameraY = (mapRows - halfRowsVisible) - 1;
	}

	/**
	 * Capacity is people times the difficulty factor over 10: 12 people at factor 24 gives 28. The
	 * rating is 4 + ((10500 + score) / 1000 - 10), clamped to 0-9, so a score of 0 rates 4.
	 * Workload is the rounded share of workers in capacity, in tenths of a quarter: 14 workers on
	 * 28 gives 2.
	 */
	private static final void updateStats()
	{
		resources[2] = resources[1] * levelTable[playerStats[14]][0] / 10;
		playerStats[9] = 4 + ((10500 + playerStats[0]) / 1000 - 10);
		if (playerStats[9] < 0)
			playerStats[9] = 0;
		if (playerStats[9] > 9)
			playerStats[9] = 9;
		playerStats[2] = Math.min((40 * playerStats[1] / resources[2] + 5) / 10, 8);
	}

	/**
	 * Forecasts the next turn's change per resource into statDeltas, using the same rules as
	 * advanceTurn. First-turn sites show their material costs, and pending routes show their cost.
	 * Farm and occupant-14 estimates go to playerStats[12] and [13]; all other output goes to the
	 * slot in column 2.
	 */
	private static final void computeStatDeltas()
	{
		for (int i = 0; i < 10; i++)
			statDeltas[i] = 0;

		playerStats[12] = 0;
		playerStats[13] = 0;
		int foodTreasury = 0;
		for (int x = 0; x < mapCols; x++)
			for (int y = 0; y < mapRows; y++)
			{
				byte occupant = occupants[y][x];
				boolean highlighted = isCellHighlighted(x, y);
				byte produced = cellAmounts[y][x];
				byte minAmount = buildingRules[occupant][highlighted ? 0 : 1];
				byte stat = buildingRules[occupant][2];
				int production;
				if (minAmount > 0)
					production = buildingRules[occupant][3] * produced / minAmount;
				else
					production = 0;
				if (occupant == 6 && cellValues[y][x] == buildingCosts[terrain[y][x] - 11][0] * (distanceMap[y][x] >= 9 ? 2 : 1))
				{
					statDeltas[4] -= buildingCosts[terrain[y][x] - 11][1];
					statDeltas[5] -= buildingCosts[terrain[y][x] - 11][2];
				} else
				if (occupant == 11)
					statDeltas[5] -= calcDamage(x, y, cellValues[y][x], 1);
				else
				if (occupant == 9)
					playerStats[12] += estimateYield(x, y);
				else
				if (occupant == 14)
					playerStats[13] += estimateYield(x, y);
				else
				{
					if (occupant == 7 && terrain[y][x] != 6)
						production /= 2;
					statDeltas[stat] += production;
					if (stat == 4)
						foodTreasury += production;
				}
			}

		// Upkeep per person and per building, then the difficulty row's flat income, mirroring the
		// end of advanceTurn.
		statDeltas[3] -= resources[1];
		statDeltas[4] -= resources[1] / 4;
		statDeltas[4] -= counts[10] / 2;
		statDeltas[5] -= counts[10] / 3;
		statDeltas[3] += levelTable[playerStats[14]][2];
		statDeltas[4] += levelTable[playerStats[14]][3];
		foodTreasury += levelTable[playerStats[14]][3];
		statDeltas[5] += levelTable[playerStats[14]][4];
		int growthBonus = Math.min(foodTreasury / 4, counts[5] * 10);
		statDeltas[4] += growthBonus;
		playerStats[11] = counts[10] * 25 + counts[8] * 125 + 70;
	}

	private void requestRepaint()
	{
		repaint();
	}

	/**
	 * Column and row must both lie within the current map size.
	 */
	private static boolean isInBounds(int x, int y)
	{
		return x >= 0 && y >= 0 && x < mapCols && y < mapRows;
	}

}
