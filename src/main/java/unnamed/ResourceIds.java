/*
 * Supplies fixed lookup data as public static fields: int arrays whose elements are read by
 * position, and int constants that give those positions. A caller pairs an array with an index
 * constant and reads one element. The int constants are compile-time constants, while the arrays
 * are created once when the class is initialized and then shared by every reader. An index only
 * means something against the array it was made for, so inserting, removing or reordering an
 * element shifts every later slot. Each constant that names such a slot has to move with it, and
 * nothing here checks that pairing when compiling.
 */
package unnamed;

// Attribute id arrays for styled views and the index constants into those arrays.
public final class ResourceIds {
	/**
	 * Index constants are zero-based, so a value works only with an array longer than it. For
	 * example, 28 reaches the last slot of a 29-element array such as resa, whose slots run 0 to
	 * 28. An index of 29, the value of resB0, would throw ArrayIndexOutOfBoundsException on that
	 * same array.
	 */
	public static final int resA0 = 28;

	/**
	 * Many constants share a value; this one, resA2, resD, resL and others are all 0. Each still
	 * names the first slot of its own array, so changing one leaves the others untouched, and two
	 * equal constants need not lead to equal elements.
	 */
	public static final int resA1 = 0;

	public static final int resA2 = 0;

	/**
	 * A static final int set from a literal is copied into each class that reads it when that
	 * class is compiled. Editing the value here therefore takes effect in those readers only after
	 * they are recompiled as well.
	 */
	public static final int resA3 = 1;

	public static final int resA4 = 9;

	public static final int resB0 = 29;

	public static final int resB1 = 1;

	public static final int resB2 = 1;

	public static final int resB3 = 2;

	public static final int resB4 = 10;

	public static final int resC0 = 30;

	public static final int resC1 = 2;

	public static final int resC4 = 11;

	/**
	 * resD through resH step by one from 0 to 4. Used together on one array, they cover five
	 * consecutive slots, so that array needs at least five elements.
	 */
	public static final int resD = 0;

	public static final int resD0 = 31;

	public static final int resD2 = 0;

	public static final int resD3 = 0;

	public static final int resD4 = 12;

	public static final int resE = 1;

	public static final int resE0 = 32;

	public static final int resE3 = 1;

	public static final int resE4 = 13;

	public static final int resF = 2;

	public static final int resF0 = 33;

	public static final int resF2 = 0;

	public static final int resF3 = 2;

	public static final int resF4 = 14;

	public static final int resG = 3;

	public static final int resG0 = 34;

	public static final int resG2 = 1;

	public static final int resG3 = 3;

	public static final int resG4 = 15;

	public static final int resH = 4;

	public static final int resH0 = 35;

	public static final int resH3 = 4;

	public static final int resH4 = 16;

	public static final int resI0 = 37;

	public static final int resI2 = 0;

	public static final int resI3 = 5;

	public static final int resI4 = 17;

	public static final int resJ0 = 38;

	public static final int resJ2 = 1;

	public static final int resJ3 = 6;

	public static final int resJ4 = 18;

	public static final int resK0 = 39;

	public static final int resK3 = 7;

	public static final int resK4 = 19;

	/**
	 * resL through resU take 0 through 9 in steps of one. Any single array they all index
	 * therefore needs at least ten elements, and a new element inserted before slot 9 shifts the
	 * slot some of them name.
	 */
	public static final int resL = 0;

	public static final int resL1 = 0;

	public static final int resL2 = 0;

	public static final int resL3 = 8;

	public static final int resL4 = 20;

	public static final int resM = 1;

	public static final int resM0 = 0;

	public static final int resM1 = 1;

	public static final int resM2 = 1;

	public static final int resM3 = 9;

	public static final int resM4 = 21;

	public static final int resN = 2;

	public static final int resN0 = 1;

	public static final int resN1 = 2;

	public static final int resN2 = 2;

	public static final int resN3 = 10;

	public static final int resN4 = 22;

	public static final int resO = 3;

	public static final int resO0 = 2;

	public static final int resO1 = 3;

	public static final int resO3 = 11;

	public static final int resO4 = 23;

	public static final int resP = 4;

	public static final int resP0 = 3;

	public static final int resP1 = 4;

	public static final int resP3 = 12;

	public static final int resP4 = 24;

	public static final int resQ = 5;

	public static final int resQ0 = 4;

	public static final int resQ1 = 5;

	public static final int resQ3 = 13;

	public static final int resQ4 = 25;

	public static final int resR = 6;

	public static final int resR0 = 5;

	public static final int resR1 = 6;

	public static final int resR3 = 14;

	public static final int resR4 = 26;

	public static final int resS = 7;

	public static final int resS1 = 7;

	public static final int resS3 = 15;

	public static final int resS4 = 27;

	public static final int resT = 8;

	public static final int resT1 = 8;

	public static final int resT3 = 16;

	public static final int resT4 = 28;

	public static final int resU = 9;

	public static final int resU1 = 9;

	public static final int resU3 = 17;

	public static final int resU4 = 29;

	public static final int resV1 = 10;

	public static final int resV3 = 18;

	public static final int resV4 = 30;

	public static final int resW1 = 11;

	public static final int resW3 = 19;

	public static final int resW4 = 31;

	public static final int resX1 = 12;

	public static final int resX3 = 20;

	public static final int resX4 = 32;

	public static final int resY = 0;

	public static final int resY1 = 13;

	public static final int resY2 = 0;

	public static final int resY3 = 21;

	public static final int resY4 = 33;

	public static final int resZ = 1;

	public static final int resZ1 = 14;

	public static final int resZ3 = 22;

	public static final int resZ4 = 34;

	public static final int resa0 = 2;

	public static final int resa2 = 15;

	public static final int resa4 = 23;

	public static final int resa5 = 35;

	public static final int resb0 = 3;

	public static final int resb1 = 0;

	public static final int resb2 = 18;

	public static final int resb3 = 0;

	public static final int resb4 = 24;

	public static final int resb5 = 36;

	public static final int resc0 = 4;

	public static final int resc1 = 1;

	public static final int resc2 = 19;

	public static final int resc3 = 1;

	public static final int resc5 = 37;

	public static final int resd0 = 5;

	public static final int resd3 = 2;

	public static final int resd4 = 0;

	public static final int resd5 = 38;

	public static final int rese0 = 6;

	public static final int rese1 = 0;

	public static final int rese3 = 3;

	public static final int rese4 = 1;

	public static final int rese5 = 39;

	public static final int resf0 = 7;

	public static final int resf1 = 1;

	public static final int resf2 = 1;

	public static final int resf3 = 4;

	public static final int resf4 = 2;

	public static final int resf5 = 40;

	public static final int resg0 = 8;

	public static final int resg1 = 2;

	public static final int resg2 = 2;

	public static final int resg3 = 5;

	public static final int resg4 = 3;

	public static final int resg5 = 41;

	public static final int resh0 = 9;

	public static final int resh1 = 3;

	public static final int resh2 = 3;

	public static final int resh3 = 6;

	public static final int resh4 = 4;

	public static final int resh5 = 42;

	public static final int resi0 = 10;

	public static final int resi1 = 4;

	public static final int resi2 = 4;

	public static final int resi3 = 7;

	public static final int resi4 = 5;

	public static final int resi5 = 45;

	public static final int resj0 = 11;

	public static final int resj1 = 5;

	public static final int resj2 = 5;

	public static final int resj3 = 8;

	public static final int resj4 = 6;

	public static final int resj5 = 46;

	public static final int resk0 = 12;

	public static final int resk1 = 6;

	public static final int resk2 = 6;

	public static final int resk3 = 9;

	public static final int resk4 = 7;

	public static final int resk5 = 47;

	/**
	 * resl through ress count 0 to 7 by one. An array read with all of them must hold at least
	 * eight elements, and removing its first element would leave ress pointing one slot past the
	 * value it used to name.
	 */
	public static final int resl = 0;

	public static final int resl0 = 13;

	public static final int resl1 = 7;

	public static final int resl2 = 7;

	public static final int resl4 = 8;

	public static final int resl5 = 48;

	public static final int resm = 1;

	public static final int resm0 = 14;

	public static final int resm1 = 8;

	public static final int resm2 = 8;

	public static final int resm4 = 9;

	public static final int resm5 = 49;

	public static final int resn = 2;

	public static final int resn0 = 15;

	public static final int resn1 = 9;

	public static final int resn3 = 0;

	public static final int resn4 = 10;

	public static final int reso = 3;

	public static final int reso0 = 16;

	public static final int reso1 = 10;

	public static final int reso2 = 0;

	public static final int reso3 = 1;

	public static final int reso4 = 12;

	public static final int reso5 = 0;

	public static final int resp = 4;

	public static final int resp0 = 17;

	public static final int resp1 = 11;

	public static final int resp2 = 1;

	public static final int resp3 = 2;

	public static final int resp4 = 14;

	public static final int resp5 = 1;

	public static final int resq = 5;

	public static final int resq0 = 18;

	public static final int resq1 = 14;

	public static final int resq2 = 2;

	public static final int resq3 = 3;

	public static final int resq5 = 2;

	public static final int resr = 6;

	public static final int resr0 = 19;

	public static final int resr1 = 15;

	public static final int resr2 = 3;

	public static final int resr3 = 4;

	public static final int resr4 = 0;

	public static final int ress = 7;

	public static final int ress0 = 20;

	public static final int ress2 = 4;

	public static final int ress3 = 5;

	public static final int ress4 = 1;

	public static final int rest0 = 21;

	public static final int rest1 = 0;

	public static final int rest2 = 5;

	public static final int rest4 = 2;

	public static final int resu0 = 22;

	public static final int resu2 = 6;

	public static final int resu4 = 3;

	/**
	 * resv and resw are 0 and 1, the first two slots of whatever array each is used with. Even an
	 * array of two elements accepts both indexes.
	 */
	public static final int resv = 0;

	public static final int resv0 = 23;

	public static final int resv1 = 3;

	public static final int resv2 = 7;

	public static final int resv4 = 4;

	public static final int resw = 1;

	public static final int resw0 = 24;

	public static final int resw1 = 4;

	public static final int resw2 = 8;

	public static final int resw4 = 5;

	public static final int resx0 = 25;

	public static final int resx2 = 9;

	public static final int resx4 = 6;

	public static final int resy0 = 26;

	public static final int resy4 = 7;

	public static final int resz0 = 27;

	public static final int resz3 = 0;

	public static final int resz4 = 8;

	/**
	 * Has 29 elements, so its indexes run 0 to 28. Its values climb in ascending order, and the
	 * positions, not the values, are what index constants refer to, so appending at the end is the
	 * only edit that leaves every existing index meaning the same element.
	 */
	public static final int[] resa = {
		2130968645, 2130968652, 2130968653, 2130968814, 2130968815, 2130968816, 2130968817, 2130968818,
		2130968819, 2130968855, 2130968881, 2130968882, 2130968911, 2130969000, 2130969006, 2130969012,
		2130969013, 2130969016, 2130969036, 2130969051, 2130969186, 2130969252, 2130969300, 2130969314,
		2130969315, 2130969417, 2130969420, 2130969518, 2130969528
	};

	/**
	 * A single element, so 0 is its only valid index. The same value also opens resG1 and resX0,
	 * but each of those is its own array object with its own length.
	 */
	public static final int[] resb = {16842931};

	public static final int[] resc = {16843071};

	/**
	 * Has no elements, so its length is 0 and reading any index, even 0, throws
	 * ArrayIndexOutOfBoundsException. Code that receives it must work with an empty array.
	 */
	public static final int[] resd = {};

	/**
	 * Shares values with resa but not positions. 2130968645 and 2130968652 sit at slots 0 and 1 in
	 * both arrays, yet 2130969000 is slot 3 here and slot 13 in resa, so an index built for one
	 * array reads a different element in the other.
	 */
	public static final int[] rese = {2130968645, 2130968652, 2130968774, 2130969000, 2130969420, 2130969528};

	public static final int[] resf = {2130968933, 2130969037};

	public static final int[] resg = {16842994, 2130968700, 2130968701, 2130969175, 2130969176, 2130969249, 2130969376, 2130969379};

	/**
	 * Holds the same six values in the same order as resu3. They are still two separate array
	 * objects, so comparing them with == gives false while Arrays.equals gives true.
	 */
	public static final int[] resh = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

	public static final int[] resi = {16842960, 16843161};

	public static final int[] resj = {16843161, 16843849, 16843850, 16843851};

	/**
	 * Its smaller values come first and the larger follow, keeping the ascending order seen in
	 * these arrays. A value inserted where that order puts it moves every later element up one
	 * slot, so each constant naming one of those slots grows by one.
	 */
	public static final int[] resk = {16842964, 16843919, 16844096, 2130968911, 2130968934, 2130969166, 2130969167, 2130969411};

	public static final int[] rest = {2130969405, 2130969406, 2130969408, 2130969409};

	public static final int[] resu = {2130969160, 2130969161};

	public static final int[] resx = {16843033, 2130969396, 2130969516, 2130969517};

	public static final int[] resy = {16843074, 2130969513, 2130969514, 2130969515};

	public static final int[] resz = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

	/**
	 * Has 21 elements with indexes 0 to 20. Its first value, 16842804, also sits at slot 0 of
	 * resz, resX, resK2 and resn5.
	 */
	public static final int[] resA = {16842804, 2130968639, 2130968640, 2130968641, 2130968642, 2130968643, 2130968893, 2130968894, 2130968895, 2130968896, 2130968898, 2130968899, 2130968900, 2130968901, 2130968956, 2130968982, 2130968991, 2130969072, 2130969169, 2130969463, 2130969496};

	/**
	 * Values here mostly climb in steps of one. For example, 2130968578 through 2130968590 fill
	 * slots 2 to 14, so inside that run a value's slot is its distance from 2130968578 plus 2. The
	 * rule holds only within a run: 2130968591 is absent, so the next value, 2130968592, sits at
	 * slot 15 rather than 16.
	 */
	public static final int[] resB = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968612, 2130968614, 2130968615, 2130968616, 2130968617, 2130968638, 2130968677, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968703, 2130968704, 2130968729, 2130968736, 2130968780, 2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968793, 2130968794, 2130968801, 2130968827, 2130968872, 2130968877, 2130968878, 2130968886, 2130968888, 2130968903, 2130968904, 2130968907, 2130968908, 2130968910, 2130969012, 2130969030, 2130969171, 2130969172, 2130969173, 2130969174, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969275, 2130969276, 2130969277, 2130969299, 2130969301, 2130969322, 2130969324, 2130969325, 2130969326, 2130969352, 2130969355, 2130969357, 2130969358, 2130969388, 2130969389, 2130969429, 2130969474, 2130969476, 2130969477, 2130969478, 2130969480, 2130969481, 2130969482, 2130969483, 2130969491, 2130969492, 2130969530, 2130969531, 2130969532, 2130969533, 2130969559, 2130969574, 2130969575, 2130969576, 2130969577, 2130969578, 2130969579, 2130969580, 2130969581, 2130969582, 2130969583};

	public static final int[] resC = {2130968646, 2130968656, 2130968658, 2130969211, 2130969257};

	public static final int[] resI = {2130968654, 2130968911, 2130968944, 2130968945, 2130968946, 2130968947, 2130968948, 2130969007};

	public static final int[] resJ = {2130968654, 2130968911, 2130969043, 2130969046, 2130969048, 2130969049, 2130969052, 2130969064, 2130969065, 2130969066, 2130969071, 2130969219};

	/**
	 * 2130968654 appears in several arrays at different positions: slot 0 of resI, slot 1 here,
	 * slot 0 of resd1, slot 5 of resK1 and slot 1 of rest5. Finding that value therefore depends
	 * on the index used with each particular array.
	 */
	public static final int[] resK = {16843840, 2130968654, 2130968665, 2130968666, 2130968667, 2130968668, 2130968670, 2130968671, 2130968672, 2130969360, 2130969363};

	public static final int[] resV = {2130968624};

	public static final int[] resW = {16843071, 16843072, 2130968709, 2130968710, 2130968711, 2130968713, 2130968714, 2130968715, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824};

	/**
	 * Begins with six smaller values at slots 0 to 5, so its first larger value, 2130968732, is at
	 * slot 6. An index into the larger part has to count those six leading entries.
	 */
	public static final int[] resX = {16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968732, 2130968733, 2130968735, 2130968737, 2130968738, 2130968739, 2130968741, 2130968742, 2130968743, 2130968744, 2130968745, 2130968746, 2130968747, 2130968752, 2130968753, 2130968754, 2130968756, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968924, 2130969005, 2130969017, 2130969022, 2130969337, 2130969360, 2130969363, 2130969372, 2130969493, 2130969502};

	public static final int[] resL0 = {2130968731, 2130968748, 2130968749, 2130968750, 2130969380, 2130969382};

	public static final int[] resS0 = {2130968777, 2130968778, 2130968825, 2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130969347, 2130969349, 2130969412, 2130969518, 2130969519, 2130969529};

	public static final int[] resT0 = {2130969081, 2130969082};

	public static final int[] resU0 = {16843173, 16843551, 2130968625};

	public static final int[] resV0 = {16843015, 2130968698, 2130968705, 2130968706};

	public static final int[] resW0 = {2130969070, 2130969410};

	public static final int[] resX0 = {16842931, 2130969078, 2130969079, 2130969080, 2130969132, 2130969147, 2130969148};

	public static final int[] resY0 = {2130968634, 2130968635, 2130968659, 2130968779, 2130968897, 2130968996, 2130969387, 2130969509};

	public static final int[] resZ0 = {2130968911, 2130968942, 2130969005, 2130969372, 2130969378};

	public static final int[] resa1 = {2130968663, 2130968664};

	public static final int[] resd1 = {2130968654, 2130968655, 2130968676, 2130968911, 2130968924, 2130968949, 2130968950, 2130969005, 2130969015, 2130969213, 2130969313, 2130969337, 2130969360, 2130969363, 2130969372, 2130969553};

	/**
	 * Its one value is also slot 0 of resa1, which adds 2130968664 at slot 1. Index 1 is valid for
	 * resa1 but throws ArrayIndexOutOfBoundsException here.
	 */
	public static final int[] ress1 = {2130968663};

	public static final int[] resu1 = {2130968863, 2130968961, 2130969014, 2130969060, 2130969170, 2130969558};

	public static final int[] resx1 = {2130968983, 2130968984, 2130968985, 2130968986, 2130968987, 2130968988, 2130968989};

	public static final int[] resy1 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968981, 2130968990, 2130968991, 2130968992, 2130969550};

	public static final int[] resz1 = {16843017, 16843264, 2130968993};

	public static final int[] resD1 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

	public static final int[] resE1 = {16843173, 16844052};

	public static final int[] resF1 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968882, 2130968887, 2130969218, 2130969371};

	public static final int[] resG1 = {16842931, 16842996, 16842997, 16843137};

	public static final int[] resH1 = {16843436, 16843437};

	public static final int[] resI1 = {2130968647, 2130968648, 2130968649, 2130968650};

	public static final int[] resJ1 = {2130969188, 2130969189, 2130969190, 2130969191, 2130969192};

	public static final int[] resK1 = {16843191, 16843192, 16843193, 16843194, 16843237, 2130968654, 2130968655, 2130968834, 2130968911, 2130969016, 2130969018, 2130969019, 2130969020, 2130969023, 2130969024, 2130969337, 2130969360, 2130969363, 2130969413, 2130969414};

	public static final int[] resd2 = {2130968730, 2130969382};

	public static final int[] rese2 = {16843277, 2130968859, 2130968860, 2130968861, 2130968862, 2130969323, 2130969584, 2130969585, 2130969586};

	/**
	 * Its first four values, 16843191 to 16843194, match the first four of resK1 at the same slots
	 * 0 to 3, so those indexes read equal values in both. From slot 4 the two differ: 2130969044
	 * here against 16843237 in resK1.
	 */
	public static final int[] resn2 = {16843191, 16843192, 16843193, 16843194, 2130969044, 2130969053, 2130969054, 2130969061, 2130969062, 2130969066};

	public static final int[] resy2 = {16843237, 2130968712, 2130968732, 2130968734, 2130969337, 2130969360, 2130969363, 2130969407, 2130969413, 2130969414};

	public static final int[] resz2 = {2130968705, 2130969555};

	/**
	 * The same lone value is also the whole of resx3 and slot 1 of resz2. Index 0 reads it here,
	 * while resz2 needs index 1 for it.
	 */
	public static final int[] resC2 = {2130969555};

	public static final int[] resE2 = {2130969360, 2130969363};

	public static final int[] resH2 = {16844159, 2130969169};

	public static final int[] resK2 = {16842804, 16844159, 2130969169};

	public static final int[] resO2 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

	/**
	 * Has 23 elements with indexes 0 to 22. The thirteen smaller values fill slots 0 to 12, so the
	 * larger values start at slot 13 with 2130968591.
	 */
	public static final int[] resP2 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968609, 2130968611, 2130968626, 2130968813, 2130969023, 2130969024, 2130969258, 2130969367, 2130969534};

	public static final int[] resQ2 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969312, 2130969415};

	public static final int[] resR2 = {16842964, 16842973, 16843039, 2130968911, 2130968999, 2130969043, 2130969045, 2130969047, 2130969048, 2130969049, 2130969050, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969063, 2130969066, 2130969219};

	public static final int[] resS2 = {16843126, 16843465, 2130969269};

	public static final int[] resT2 = {2130969404};

	public static final int[] resU2 = {2130969271, 2130969274};

	public static final int[] resV2 = {16842948, 16842987, 16842993, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955, 2130969076, 2130969336, 2130969386, 2130969397};

	public static final int[] resW2 = {2130969039};

	public static final int[] resX2 = {2130968669};

	public static final int[] resZ2 = {16842970, 16843039, 16843296, 16843364, 2130968767, 2130968804, 2130968865, 2130968997, 2130969025, 2130969073, 2130969319, 2130969320, 2130969350, 2130969351, 2130969416, 2130969421, 2130969565};

	public static final int[] resa3 = {2130968829, 2130968830, 2130968831, 2130968832, 2130968833, 2130968835, 2130968836, 2130968837, 2130968838, 2130968839};

	public static final int[] resl3 = {2130969384, 2130969385};

	public static final int[] resm3 = {16843039, 2130968610, 2130968630, 2130968651, 2130968911, 2130969209};

	public static final int[] rest3 = {16842930, 16843126, 16843131, 16843362, 2130969300};

	/**
	 * Same six values in the same order as resh. An index valid for one, 0 to 5, reads an equal
	 * value in the other, but the two are separate arrays.
	 */
	public static final int[] resu3 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

	/**
	 * Its only value is slot 1 of resi and slot 0 of resj. Index 0 reads it here, index 1 reads it
	 * in resi, and index 0 reads it in resj.
	 */
	public static final int[] resv3 = {16843161};

	public static final int[] resw3 = {16843044, 16843045, 16843074, 2130969375, 2130969390, 2130969425, 2130969426, 2130969430, 2130969510, 2130969511, 2130969512, 2130969539, 2130969540, 2130969541};

	public static final int[] resx3 = {2130969555};

	public static final int[] resy3 = {16842754, 16842994, 16843087};

	public static final int[] resC3 = {2130969433, 2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969439, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969445, 2130969446, 2130969447, 2130969448, 2130969449, 2130969450, 2130969451, 2130969452, 2130969453, 2130969454, 2130969456, 2130969457, 2130969458};

	/**
	 * Has 16 elements. Twelve smaller values occupy slots 0 to 11 and four larger ones slots 12 to
	 * 15, so 15 is the highest index it accepts.
	 */
	public static final int[] resc4 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968982, 2130968991, 2130969463, 2130969496};

	/**
	 * Has 50 elements with indexes 0 to 49. 2130969360 and 2130969363 sit at slots 43 and 44 here,
	 * while the same pair makes up all of resE2 at slots 0 and 1, so the indexes for them differ
	 * by 43 between the two arrays.
	 */
	public static final int[] resq4 = {16842906, 16843088, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130969001, 2130969002, 2130969003, 2130969004, 2130969008, 2130969009, 2130969010, 2130969011, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969360, 2130969363, 2130969399, 2130969400, 2130969401, 2130969402, 2130969403};

	public static final int[] resn5 = {16842804, 2130968922, 2130968923};

	/**
	 * The run 2130968814 through 2130968819 fills slots 5 to 10 here but slots 3 to 8 in resa. The
	 * two arrays hold the same values two slots apart, so no single index reaches the same value
	 * in both.
	 */
	public static final int[] resr5 = {16842927, 16843072, 2130968699, 2130968775, 2130968776, 2130968814, 2130968815, 2130968816, 2130968817, 2130968818, 2130968819, 2130969186, 2130969187, 2130969210, 2130969219, 2130969250, 2130969251, 2130969300, 2130969417, 2130969418, 2130969419, 2130969518, 2130969520, 2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969526, 2130969527};

	public static final int[] ress5 = {16842752, 16842970, 2130969272, 2130969273, 2130969507};

	public static final int[] rest5 = {16842964, 2130968654, 2130968655};

	public static final int[] resu5 = {16842948};

	/**
	 * Has three elements, so 2 is the highest index it accepts. Its first value is also slot 0 of
	 * resi, and 16842994 is slot 1 here but slot 0 of resg.
	 */
	public static final int[] resv5 = {16842960, 16842994, 16842995};

}
