/**
 * Declares constant integer tables as interface fields. tableF and tableI ascend, tableJ and
 * tableK descend, and each tableH entry is five times the tableG entry at the same index, so 10
 * becomes 50. tableM, tableN and tableO each open with 0 and their own final entry, such as 0 and
 * 100 in tableN, followed by consecutive pairs.
 */
interface IntTables {
	
	int[] tableA = new int[] {
		1181,
		1182
	};
	
	int[] tableB = new int[] {
		383,
		24,
		25,
		384
	};
	
	int[] tableC = new int[] {
		385,
		382,
		386,
		387,
		696
	};
	
	int[] tableD = new int[] {
		388,
		385,
		389,
		390,
		391,
		208
	};
	
	int[] tableE = new int[] {
		676,
		230,
		231
	};
	
	int[] tableF = new int[] {
		1,
		2,
		4,
		6,
		8,
		10,
		12,
		16,
		24,
		32,
		40
	};
	
	int[] tableG = new int[] {
		0,
		5,
		5,
		2,
		10,
		2,
		2,
		1,
		1
	};
	
	int[] tableH = new int[] {
		0,
		25,
		25,
		10,
		50,
		10,
		10,
		5,
		5
	};
	
	int[] tableI = new int[] {
		2,
		6,
		9,
		12,
		16,
		20,
		23,
		28
	};
	
	int[] tableJ = new int[] {
		20,
		15,
		10,
		5,
		2
	};
	
	int[] tableK = new int[] {
		20,
		16,
		12,
		8,
		4,
		2
	};
	
	int[] tableL = new int[] {
		694,
		7,
		380,
		693,
		382,
		834,
		376,
		839,
		835
	};
	
	int[] tableM = new int[] {
		0,
		25,
		0,
		4,
		5,
		9,
		10,
		14,
		15,
		19,
		20,
		25
	};
	
	int[] tableN = new int[] {
		0,
		100,
		50,
		60,
		60,
		70,
		70,
		80,
		80,
		90,
		90,
		100
	};
	
	int[] tableO = new int[] {
		0,
		150000,
		0,
		5000,
		5000,
		10000,
		10000,
		20000,
		20000,
		30000,
		30000,
		40000,
		80000,
		150000
	};

}
