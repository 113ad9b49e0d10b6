/**
 * Declares three constant code arrays: nine entries in codesA, nineteen in codesB with six
 * negatives and the run 48 to 57, and thirty in codesC.
 */
interface Listener {
	
	int[] codesA = new int[] {
		20,
		6,
		36,
		17,
		3,
		33,
		24,
		10,
		40
	};
	
	int[] codesB = new int[] {
		-6,
		-7,
		-3,
		-4,
		-1,
		-2,
		48,
		49,
		50,
		51,
		52,
		53,
		54,
		55,
		56,
		57,
		42,
		35,
		5000
	};
	
	int[] codesC = new int[] {
		0,
		1,
		2,
		3,
		14,
		24,
		23,
		39,
		40,
		15,
		41,
		48,
		42,
		49,
		50,
		51,
		52,
		53,
		55,
		57,
		58,
		60,
		61,
		54,
		62,
		56,
		44,
		45,
		35,
		36
	};

}
