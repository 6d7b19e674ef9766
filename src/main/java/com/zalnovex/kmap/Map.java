package com.zalnovex.kmap;

import com.zalnovex.kmap.element.Cell;

import java.util.ArrayList;

/**
 * Karnaugh map on an x by y grid, stored as a Cell tree with one level per dimension. For 5
 * variables, x is 8, y is 4 and dimen is 3.
 */
public class Map {
	private Cell cells;

	private int var_count = 0; // number of variables;
	public int x = 0; // width of VKM
	public int y = 0; // height of VKM
	public int var_x = 0; // number of variables in x axis
	public int var_y = 0; // number of variables in y axis

	/**
	 * Variable letters for getEquation, x-axis variables first. They must be uppercase, because
	 * complements are made by shifting a letter to lowercase.
	 */
	char[] titiles;

	/** actual number of variables in x axis side */
	private int dimen = 0;

	/** total size of single array, (just like as on 1D array) */
	private int total_var = 0;

	/**
	 * max size of each dimension, <code>|index| == dimen</code>
	 */
	private int[] index;

	/**
	 * starting cells of the pattern
	 */
	private int[] match_pos;

	/**
	 * formations of a maximum cell position
	 */
	private ArrayList<int[]> formation;

	/**
	 * pattern made from formation
	 */
	private int[] mlist;

	private int[] pattern1;
	private int[] pattern2;
	private int[] xpattern;

	/**
	 * Set by patternFirst when any block of the current size fits. checkAll clears it before
	 * trying each size.
	 */
	boolean next_check = true;

	/**
	 * 2D coordinates of each group. raw_groups holds the same groups as multi-dimensional
	 * positions, index for index.
	 */
	ArrayList<int[][]> groups;
	ArrayList<int[]> group = new ArrayList<int[]>();
	ArrayList<ArrayList<int[]>> raw_groups;

	/**
	 * used for calculation
	 */
	private int sign_base = 0;
	private boolean[][] x_head;
	private boolean[][] y_head;
	private boolean[] x_sign;
	private boolean[] y_sign;

	/**
	 * @param var_count
	 *            number of Variables
	 */
	public Map(int var_count) {
		this.total_var = pow(var_count);
		// x gets the extra variable when the count is odd: 5 variables give var_x 3 and var_y 2.
		this.var_y = var_count / 2;
		this.var_x = var_count - var_y;
		this.var_count = var_count;
		this.dimen = var_x;

		// Two variables still need two dimensions of size 2, since var_x alone would give 1.
		if (var_count == 2) {// plot in 2 dimension
			dimen = 2;
		}
		this.x = pow(var_x);
		this.y = pow(var_y);

		this.x_head = bi_grayOf(var_x);
		this.y_head = bi_grayOf(var_y);
		// sign_base / 2 is the top bit weight in toMD. For 4 variables it is 2, so x and y each
		// split into two bits.
		this.sign_base = pow(dimen);

		match_pos = new int[dimen];
		x_sign = new boolean[dimen];
		y_sign = new boolean[dimen];
		initCells(var_count);
	}

	public Map(int var_count, char[] titiles) {
		this(var_count);
		this.titiles = titiles;
	}

	public Map(int var_count, int[] mapIds) {
		this(var_count);

		// The array position is the cell ID and the value is its type.
		for (int i = 0; i < mapIds.length; i++) {
			setData(i, mapIds[i]);
		}
	}

	public void setOnes(int[] lists) {
		for (int d : lists) {
			setOne(d);
		}
	}

	public void setZeros(int[] lists) {
		for (int d : lists) {
			setZero(d);
		}
	}

	public void setDCs(int[] lists) {
		for (int d : lists) {
			setDC(d);
		}
	}

	public void setOne(int id) {
		int[] pos = decodeFromID(id);
		cells.setOne(toMD(pos[0], pos[1]));
	}

	public void setZero(int id) {
		int[] pos = decodeFromID(id);
		cells.setZero(toMD(pos[0], pos[1]));
	}

	public void setDC(int id) {
		int[] pos = decodeFromID(id);
		cells.setDC(toMD(pos[0], pos[1]));
	}

	public void setData(int id, int type) {
		int[] pos = decodeFromID(id);
		cells.setData(toMD(pos[0], pos[1]), type);
	}

	public void setData(int x, int y, int type) {
		cells.setData(toMD(x, y), type);
	}

	/**
	 * click cells(s)
	 */
	public void click(int[] clicks) {
		for (int d : clicks) {
			click(d);
		}
	}

	public void click(int id) {
		int[] pos = decodeFromID(id);
		cells.click(toMD(pos[0], pos[1]));
	}

	public void click(int x, int y) {
		// Coordinates wrap, so an x equal to the width lands in column 0.
		cells.click(toMD(x % this.x, y % this.y));
	}

	public int get(int id) {
		int[] pos = decodeFromID(id);
		return get(pos[0], pos[1]);
	}

	public int get(int x, int y) {
		return cells.getNData(toMD(x, y));
	}

	public int get(int[] n) {
		return cells.getNData(n);
	}

	/**
	 * transform 2D coordinate into multi-dimension
	 * 
	 * @param x
	 *            x-position
	 * @param y
	 *            y-position
	 */
	private int[] toMD(int x, int y) {
		int md[];
		if (var_count > 2) {// more than 2 variables, then dimension above 2
			// Splits x and y into bits, highest first, filling x_sign and y_sign.
			plotteSignX(x, this.sign_base / 2, 0);
			plotteSignY(y, this.sign_base / 2, 0);

			md = new int[dimen];
			// Each leading dimension pairs one y bit with one x bit: 0 means neither, 1 x only, 2
			// both, 3 y only.
			for (int i = 0; i < dimen - 2; i++) {
				if (y_sign[i]) {
					md[i] = (x_sign[i] ? 2 : 3);
				} else {
					md[i] = (x_sign[i] ? 1 : 0);
				}
			}

			if (var_count > 2) {
				// The last two dimensions take two y bits and two x bits as plain binary, so y 3
				// gives 3.
				md[dimen - 2] = y_sign[dimen - 2] ? y_sign[dimen - 1] ? 3 : 2 : y_sign[dimen - 1] ? 1 : 0;
				md[dimen - 1] = x_sign[dimen - 2] ? x_sign[dimen - 1] ? 3 : 2 : x_sign[dimen - 1] ? 1 : 0;
			}
		} else if (var_count == 2) {// 2 variables = 2D access
			md = new int[] { y, x };
		} else {
			md = new int[] { x };
		}
		return md;
	}

	/**
	 * de-serialize a multi-dimension into single x,y coordinate (2D)
	 * 
	 * @param md
	 *            Multi-dimension coordinate
	 * @return 2D coordinate
	 */
	public int[] to2D(int[] md) {
		int x = 0, y = 0;
		int base = sign_base;
		if (var_count > 2) {
			for (int i = 0; i < md.length - 2; i++) {
				base /= 2;
				// Wraps one step out of range: -1 becomes index - 1 and index becomes 0. The
				// result is written back into md, so the caller's array holds wrapped values
				// afterwards.
				md[i] = md[i] < 0 ? index[i] + md[i] : md[i] % index[i];
				switch (md[i]) {
				case 1:
					x += base;
					break;
				// Falls through to case 3, so 2 adds base to both x and y, matching toMD's
				// encoding.
				case 2:
					x += base;
				case 3:
					y += base;
					break;
				}
			}
			md[dimen - 1] = md[dimen - 1] < 0 ? index[dimen - 1] + md[dimen - 1] : md[dimen - 1] % index[dimen - 1];
			md[dimen - 2] = md[dimen - 2] < 0 ? index[dimen - 2] + md[dimen - 2] : md[dimen - 2] % index[dimen - 2];

			x += md[dimen - 1];
			y += md[dimen - 2];
			return new int[] { x, y };
		} else if (var_count == 2) {
			return new int[] { md[1] % 2, md[0] % 2 };
		} else
			return new int[] { md[0], 0 };

	}

	/**
	 * plotte coordinate of X for converting x coordinate into multi-dimension
	 * coordinate
	 * 
	 * @param x
	 *            x-posititon
	 */
	private void plotteSignX(int x, int denom, int n) {
		if (denom > 0) {
			if (x < denom) {
				x_sign[n] = false;
			} else {
				x -= denom;
				x_sign[n] = true;
			}
			plotteSignX(x, denom / 2, n + 1);
		}
	}

	/**
	 * plotte coordinate of Y for converting y coordinate into multi-dimension
	 * coordinate
	 * 
	 * @param y
	 *            position Y
	 */
	private void plotteSignY(int y, int denom, int n) {
		if (denom > 0) {
			if (y < denom) {
				y_sign[n] = false;
			} else {
				y %= denom;
				y_sign[n] = true;
			}
			plotteSignY(y, denom / 2, n + 1);
		}
	}

	private void initCells(int vcount) {
		if (vcount > 2) {
			if (vcount % 2 == 0) {
				index = new int[var_x];
				for (int i = 0; i < var_x; i++) {
					index[i] = 4;
				}
				cells = new Cell(index, index.length);
			} else {
				index = new int[var_x];
				for (int i = 0; i < var_y; i++) {
					index[i] = 4;
				}
				index[index.length - 1] = 2;

				cells = new Cell(index, index.length);
				index[0] = 2;
				index[index.length - 1] = 4;
			}
		} else {
			if (vcount == 2) {
				index = new int[] { 2, 2 };
				cells = new Cell(index, index.length);
			} else if (vcount == 1) {
				index = new int[] { 2 };
				cells = new Cell(index, index.length);
			}
		}
	}

	public Cell getCell() {
		return cells;
	}

	public ArrayList<int[][]> solveIt() {
		groups = new ArrayList<int[][]>();
		raw_groups = new ArrayList<ArrayList<int[]>>();
		// match_pos must start at -1, because checkAll increments before descending so that the
		// first child is 0.
		refreshCells();
		refreshPosition();
		checkAll(cells, dimen);

		// k tracks the position in groups, which shrinks on removal while raw_groups keeps its
		// length. Both were filled in the same order.
		for (int i = 0, k = 0, len = raw_groups.size(); i < len; i++) {

			boolean validate = false;
			for (int[] g : raw_groups.get(i)) {
				if (cells.getChild(g).isPrime() && !cells.getChild(g).isDontCare()) {
					validate = true;
					break;
				}
			}
			// a group with no prime one (a don't care needs no group) becomes prime and is dropped
			if (!validate) {
				for (int[] g : raw_groups.get(i)) {
					cells.getChild(g).makePrime();
				}
				groups.remove(k--);
			}

			k++;
		}
		return groups;
	}

	/**
	 * get boolean equation
	 */
	public String[] getEquation() {
		// Needs solveIt to have run and titiles to be set.
		String[] result = new String[groups.size()];
		for (int i = 0, group_len = groups.size(); i < group_len; i++) {
			int len = groups.get(i).length;
			int bo;
			result[i] = "";
			int[][] g = groups.get(i);
			// x variables are read from the highest header bit down, so titiles[0] names the top x
			// header row.
			for (int j = var_x - 1, k = 0; j >= 0; j--, k++) {
				bo = g[0][0];
				boolean same = true;
				for (int d = 1; d < len; d++) {
					// A variable appears only if its header bit is equal across every cell of the
					// group.
					if (x_head[bo][j] != x_head[g[d][0]][j]) {
						same = false;
						break;
					}
				}
				if (same) {
					result[i] += (char) (x_head[bo][j] ? titiles[k] : (titiles[k] + 'a' - 'A'));
				}
			}
			for (int j = var_y - 1, k = 0; j >= 0; j--, k++) {
				bo = g[0][1];
				boolean same = true;
				for (int d = 1; d < len; d++) {
					if (y_head[bo][j] != y_head[g[d][1]][j]) {
						same = false;
						break;
					}
				}
				if (same) {
					result[i] += (char) (y_head[bo][j] ? titiles[var_x + k]
							: (titiles[var_x + k] + 'a' - 'A'));
				}
			}
			// When no variable stays constant, the group covers the whole map, so the term is 1.
			if (result[i].length() == 0) {
				result[i] = "1";

			}
		}
		return result;
	}

	/**
	 * looking for the group
	 */
	public void checkAll(Cell c, int dim) {
		if (dim > 0) {
			for (Cell d : c.getChilds()) {
				// match_pos at this level is the index of the child being visited.
				match_pos[dimen - dim]++;
				checkAll(d, dim - 1);
			}
			// Reset so the next visit to this level starts again at 0.
			match_pos[dimen - dim] = -1;
		} else {
			if (c.isValid()) {
				// Tries group sizes 1, 2, 4 and so on, up to all cells. Within one size, later
				// matches overwrite group.
				for (int multi = 1; multi <= total_var; multi *= 2) {
					buildMultiplier(multi);
					next_check = false;

					for (int i = 0; i < formation.size(); i++) {
						mlist = formation.get(i);
						pattern1 = new int[dimen];
						patternFirst(0);
					}
					// No block of this size fits, so the last group that fitted is kept and the
					// search stops for this cell.
					if (!next_check) {
						int[][] good = new int[group.size()][2];
						int xy = 0;
						for (int[] g : group) {
							// makeInvalid gets g before to2D wraps it in place. raw_groups then
							// holds the wrapped coordinates.
							cells.makeInvalid(g);
							good[xy++] = to2D(g);
						}
						raw_groups.add(group);
						groups.add(good);
						return;
					}
				}
				// Every size fitted, up to the whole map.
				int[][] good = new int[group.size()][2];
				int xy = 0;
				for (int[] g : group) {
					cells.makeInvalid(g);
					good[xy++] = to2D(g);
				}
				raw_groups.add(group);
				groups.add(good);
			}
		}
	}

	/**
	 * calculate dimensional pattern to check
	 */
	public void patternFirst(int m) {
		if (m < dimen) {
			// pattern1 is the current cell's offset inside the block, below the block's extent in
			// each dimension.
			for (int i = 0; i < mlist[m]; i++) {
				pattern1[m] = i;
				patternFirst(m + 1);
			}
		} else {
			pattern2 = new int[dimen];

			if (patternSecond(0)) {

				next_check = true;
				group = new ArrayList<int[]>();

				patternConfirm(0);
			}
		}
	}

	/**
	 * if the pattern above return true then confirm other matrix
	 */
	public boolean patternSecond(int m) {
		if (m < dimen) {
			for (int i = 0; i < mlist[m]; i++) {
				pattern2[m] = i;
				// Stops at the first cell of the block that getXData rejects.
				if (!patternSecond(m + 1))
					return false;
			}
		} else {
			xpattern = new int[dimen];
			for (int j = 0; j < dimen; j++) {
				// The block spans match_pos + pattern1 minus 0..extent-1 in each dimension. Values
				// can fall below 0 or past index.
				xpattern[j] = match_pos[j] + (pattern1[j] - pattern2[j]);
			}

			if (!cells.getXData(xpattern)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * confirm that pattern matched and mark a group
	 */
	public void patternConfirm(int m) {
		if (m < dimen) {
			for (int i = 0; i < mlist[m]; i++) {
				pattern2[m] = i;
				patternConfirm(m + 1);
			}
		} else {
			xpattern = new int[dimen];
			for (int j = 0; j < dimen; j++) {
				xpattern[j] = match_pos[j] + (pattern1[j] - pattern2[j]);
			}
			group.add(xpattern);
		}
	}

	/**
	 * build an multiplier to calculate
	 */
	public void buildMultiplier(int multi) {
		formation = new ArrayList<int[]>();
		mlist = new int[dimen];
		mul(multi, 0);
	}

	private void mul(int n, int p) {
		if (p < dimen - 1) {
			// Lists every split of n into power-of-two extents, each at most index[p]. The last
			// dimension takes the remainder if it fits. For index {4,4} and n 4 this gives {1,4},
			// {2,2} and {4,1}.
			int x = n <= index[p] ? n : index[p];
			// The n % i == 0 test stops the loop once i exceeds n.
			for (int i = 1; i <= x && n % i == 0; i *= 2) {
				mlist[p] = i;
				mul(n / i, p + 1);
			}
		} else {
			if (n <= index[dimen - 1]) {
				mlist[dimen - 1] = n;
				// Cloned because later branches overwrite mlist.
				int[] d = mlist.clone();
				formation.add(d);
			}
		}
	}

	public void refreshCells() {
		cells.refresh();
	}

	public void refreshPosition() {
		for (int i = 0; i < dimen; i++) {
			match_pos[i] = -1;
		}
	}

	/**
	 * single gray code of 4 list
	 * 
	 * <pre>
	 *  000
	 *  001
	 *  011
	 *  010
	 * </pre>
	 */
	public boolean[][] bi_grayOf(int length) {
		if (length == 1)
			return new boolean[][] { new boolean[] { false }, new boolean[] { true } };
		int count = pow(length);
		boolean[][] result = new boolean[count][length];
		int row = 0;
		// The lowest bit repeats 0,1,1,0, and bit k alternates in runs of 2^k. Length 2 gives rows
		// 00, 01, 11, 10, with bit 1 written first.
		boolean[] base = new boolean[] { false, true, true, false };
		for (int i = 0; i < count / 4; i++) {
			for (int j = 0; j < 4; j++) {
				result[row++][0] = base[j];
			}
		}

		for (int k = 1; k < length; k++) {
			int l = pow(k);
			int size = count / pow(k);
			row = 0;
			boolean val = false;
			for (int j = 0; j < size; j++) {
				for (int i = 0; i < l; i++) {
					result[row++][k] = val;
				}
				val = !val;
			}
		}
		return result;
	}

	/**
	 * single binary code of 4 list
	 * 
	 * <pre>
	 * 000
	 * 001
	 * 010
	 * 011
	 * </pre>
	 */
	public boolean[][] binaryOf(int length) {
		int count = pow(length);
		boolean[][] result = new boolean[count][length];
		int row;
		boolean val;
		int bit = length - 1;
		for (int k = 0; k < length; k++, bit--) {
			int l = pow(k);
			int size = count / pow(k);
			row = 0;
			val = false;
			for (int j = 0; j < size; j++) {
				for (int i = 0; i < l; i++) {
					result[row++][bit] = val;
				}
				val = !val;
			}
		}
		return result;
	}

	/**
	 * gray code of* 3 list
	 * 
	 * <pre>
	 * 000,
	 * 010,
	 * 011,
	 * 001
	 * </pre>
	 */
	public boolean[][] grayCodeOf(int length) {
		int x = pow(length);
		boolean[][] vect = new boolean[x][length];
		for (int i = 0; i < length; i++) {
			boolean d = true;
			int y = 0;
			for (int j = 0; j < pow(length); j++) {
				if (j < pow(i)) {
					vect[j][length - i - 1] = false;
				} else {
					if (y == pow(i + 1)) {
						d = !d;
						y = 0;
					}
					y++;
					vect[j][length - i - 1] = d;
				}
			}
		}
		return vect;
	}

	/**
	 * decode the 4x4 index to zig-zag cell ID (by copy VKM)
	 * 
	 * @param id
	 *            cell position ID
	 */
	public int[] decodeFromID(int id) {
		// This y is still the field, since the local y is declared on the next line. For 4
		// variables, id 6 gives x 1 and y 2.
		int x = id / y;
		int y = id % this.y;
		int t;
		t = x + 1;
		// Within every four, positions 2 and 3 swap, giving 0,1,3,2, so y 2 becomes 3. The == 0
		// test must come first, because a t % 4 of 0 also passes % 3 == 0.
		if ((t % 4) == 0) {
			x--;
		} else if ((t % 4) % 3 == 0) {
			x = x + 1;
		}
		t = y + 1;
		if ((t % 4) == 0) {
			y--;
		} else if ((t % 4) % 3 == 0) {
			y = y + 1;
		}
		return new int[] { x, y };
	}

	/**
	 * encode zigzag cell ID into simple index (by copy VKM)
	 * 
	 * @param id
	 *            cell position ID
	 */
	public int encodeToID(int id) {
		// Uses the same swap as decodeFromID, which is its own inverse. The result is x * this.y +
		// y.
		int x = id % this.x;
		int y = id / this.x;
		int t;
		t = x + 1;
		if ((t % 4) == 0) {
			x--;
		} else if ((t % 4) % 3 == 0) {
			x = x + 1;
		}
		t = y + 1;
		if ((t % 4) == 0) {
			y--;
		} else if ((t % 4) % 3 == 0) {
			y = y + 1;
		}
		return ((x) * (this.y)) + (y);
	}

	public static int pow(int x) {
		// Math.pow returns a double, and the cast is exact for small exponents.
		return (int) Math.pow(2, x);
	}

	/**
	 * get head binary string on x (for uncheck title)
	 * 
	 * @param x
	 *            position index of x
	 * @param y
	 *            position index of y;
	 */
	public String getHeadX(int x, int y) {
		// Only x is range-checked. y must be below var_x.
		return x >= 0 && x < this.x && x_head[x][y] ? "1" : "0";
	}

	/**
	 * get head binary string on y (for uncheck title)
	 * 
	 * @param x
	 *            position index of x
	 * @param y
	 *            position index of y;
	 */
	public String getHeadY(int x, int y) {
		return x >= 0 && x < this.y && y_head[x][y] ? "1" : "0";
	}

	/**
	 * echo map
	 */
	public void print() {
		for (int l = var_x - 1; l >= 0; l--) {
			for (int i = 0; i < var_y; i++) {
				System.out.print(" ");
			}
			System.out.print("|");
			for (int i = 0; i < x; i++) {
				System.out.print(x_head[i][l] ? "1 " : "0 ");
			}
			System.out.println("");
		}
		for (int i = 0; i < var_y + x * 2; i++) {
			System.out.print("-");
		}
		System.out.println("");
		for (int i = 0; i < y; i++) {
			for (int l = var_y - 1; l >= 0; l--) {
				System.out.print(y_head[i][l] ? "1" : "0");
			}
			System.out.print("|");
			for (int j = 0; j < x; j++) {
				System.out.print(get(j, i) + " ");
			}
			System.out.println("");
		}
	}

	/**
	 * echo string
	 */
	public void arrayPrint(String title, int[] args) {
		System.out.print(title + ": ");
		for (int i = 0; i < args.length; i++) {
			System.out.print(" " + args[i]);
		}
		System.out.print("\n");
	}

	public String[] getEquation(ArrayList<Integer[][]> groups) {
		return null;
	}
}
