/*
 * Holds nineteen named groups of hex color strings and offers a random pick from a fixed subset of
 * them. Each nested class keeps its shades as string constants plus a six-entry palette array of
 * shades c300 through c800. The static block registers those arrays in a fixed order, both as
 * whole arrays in palettes and flattened into allColors. getRandomColor then draws one string from
 * allColors and converts it to a packed color int. Both lists are filled once, during class
 * initialization, before any static method of the class can run.
 */
package org.belbero.android.helpers;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class MaterialPalette {

	/**
	 * Flat list of every palette entry: 19 groups of 6 give 114 strings. Group g fills indices 6*g
	 * through 6*g+5, in the order the static block adds them. The entries are copied in, so the
	 * list does not follow later writes to a palette array. The list itself stays mutable and is
	 * shared by every caller.
	 */
	public static final List<String> allColors = new ArrayList<String>();

	/**
	 * The palette arrays themselves, one element per group, in the same order as allColors, so
	 * palettes.get(i)[j] matches allColors.get(6*i + j) while neither is changed. Example: i = 2
	 * and j = 1 give PalettePurple c400 "#ab47bc", which is allColors index 13.
	 */
	public static final List<String[]> palettes = new ArrayList<String[]>();

	static {
		// Both lists are declared above this block, so they already exist when it runs. Reading
		// each nested palette field starts that nested class's own initialization, which builds
		// its array first.
		palettes.add(PaletteRed.palette);
		palettes.add(PalettePink.palette);
		palettes.add(PalettePurple.palette);
		palettes.add(PaletteDeepPurple.palette);
		palettes.add(PaletteIndigo.palette);
		palettes.add(PaletteBlue.palette);
		palettes.add(PaletteLightBlue.palette);
		palettes.add(PaletteCyan.palette);
		palettes.add(PaletteTeal.palette);
		palettes.add(PaletteGreen.palette);
		palettes.add(PaletteLightGreen.palette);
		palettes.add(PaletteLime.palette);
		palettes.add(PaletteYellow.palette);
		palettes.add(PaletteAmber.palette);
		palettes.add(PaletteOrange.palette);
		palettes.add(PaletteDeepOrange.palette);
		palettes.add(PaletteBrown.palette);
		palettes.add(PaletteGrey.palette);
		palettes.add(PaletteBlueGrey.palette);

		// Arrays.asList wraps the array and addAll copies its six references, so each line grows
		// allColors by exactly six. Reordering these lines changes which index belongs to which
		// group, so they must keep the same order as the palettes lines above.
		allColors.addAll(Arrays.asList(PaletteRed.palette));
		allColors.addAll(Arrays.asList(PalettePink.palette));
		allColors.addAll(Arrays.asList(PalettePurple.palette));
		allColors.addAll(Arrays.asList(PaletteDeepPurple.palette));
		allColors.addAll(Arrays.asList(PaletteIndigo.palette));
		allColors.addAll(Arrays.asList(PaletteBlue.palette));
		allColors.addAll(Arrays.asList(PaletteLightBlue.palette));
		allColors.addAll(Arrays.asList(PaletteCyan.palette));
		allColors.addAll(Arrays.asList(PaletteTeal.palette));
		allColors.addAll(Arrays.asList(PaletteGreen.palette));
		allColors.addAll(Arrays.asList(PaletteLightGreen.palette));
		allColors.addAll(Arrays.asList(PaletteLime.palette));
		allColors.addAll(Arrays.asList(PaletteYellow.palette));
		allColors.addAll(Arrays.asList(PaletteAmber.palette));
		allColors.addAll(Arrays.asList(PaletteOrange.palette));
		allColors.addAll(Arrays.asList(PaletteDeepOrange.palette));
		allColors.addAll(Arrays.asList(PaletteBrown.palette));
		allColors.addAll(Arrays.asList(PaletteGrey.palette));
		allColors.addAll(Arrays.asList(PaletteBlueGrey.palette));
	}

	/**
	 * Shared generator used only by getRandomColor. It is initialized after the static block, and
	 * nothing in that block uses it.
	 */
	final static Random rnd = new Random();

	/**
	 * Picks a uniform index in [0, size) and parses that entry: with 114 entries, nextInt(114)
	 * yields 0 to 113. Color.parseColor turns "#rrggbb" into an ARGB int with full alpha, so
	 * "#e51c23" becomes 0xFFE51C23. If allColors were emptied, nextInt(0) would throw
	 * IllegalArgumentException. A malformed string added to the list would make parseColor throw
	 * instead.
	 */
	public static int getRandomColor() {
		return Color.parseColor(allColors.get(rnd.nextInt(allColors.size())));
	}

	/**
	 * Shade constants named by level, with main holding the same value as c500. c50 to c200, c900
	 * and the cA fields are reachable by name only and are left out of palette. Registered first:
	 * palettes index 0, allColors 0 to 5.
	 */
	public static class PaletteRed {
		public final static String main = "#e51c23";
		public final static String c50 = "#fde0dc";
		public final static String c100 = "#f9bdbb";
		public final static String c200 = "#f69988";
		public final static String c300 = "#f36c60";
		public final static String c400 = "#e84e40";
		public final static String c500 = "#e51c23";
		public final static String c600 = "#dd191d";
		public final static String c700 = "#d01716";
		public final static String c800 = "#c41411";
		public final static String c900 = "#b0120a";
		public final static String cA100 = "#ff7997";
		public final static String cA200 = "#ff5177";
		public final static String cA400 = "#ff2d6f";
		public final static String cA700 = "#e00032";

		/**
		 * Six shades, c300 to c800, in ascending level order. This order fixes the position j
		 * within the group, so allColors index 3 is c600 "#dd191d".
		 */
		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Second group: palettes index 1, allColors 6 to 11. For example, index 8 is c500 "#e91e63",
	 * the same value as main.
	 */
	public static class PalettePink {
		public final static String main = "#e91e63";
		public final static String c50 = "#fce4ec";
		public final static String c100 = "#f8bbd0";
		public final static String c200 = "#f48fb1";
		public final static String c300 = "#f06292";
		public final static String c400 = "#ec407a";
		public final static String c500 = "#e91e63";
		public final static String c600 = "#d81b60";
		public final static String c700 = "#c2185b";
		public final static String c800 = "#ad1457";
		public final static String c900 = "#880e4f";
		public final static String cA100 = "#ff80ab";
		public final static String cA200 = "#ff4081";
		public final static String cA400 = "#f50057";
		public final static String cA700 = "#c51162";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Third group: palettes index 2, allColors 12 to 17, so the worked index 13 above resolves to
	 * c400 here.
	 */
	public static class PalettePurple {
		public final static String main = "#9c27b0";
		public final static String c50 = "#f3e5f5";
		public final static String c100 = "#e1bee7";
		public final static String c200 = "#ce93d8";
		public final static String c300 = "#ba68c8";
		public final static String c400 = "#ab47bc";
		public final static String c500 = "#9c27b0";
		public final static String c600 = "#8e24aa";
		public final static String c700 = "#7b1fa2";
		public final static String c800 = "#6a1b9a";
		public final static String c900 = "#4a148c";
		public final static String cA100 = "#ea80fc";
		public final static String cA200 = "#e040fb";
		public final static String cA400 = "#d500f9";
		public final static String cA700 = "#aa00ff";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 3, allColors 18 to 23. The cA fields here are never returned by
	 * getRandomColor because palette omits them.
	 */
	public static class PaletteDeepPurple {
		public final static String main = "#673ab7";
		public final static String c50 = "#ede7f6";
		public final static String c100 = "#d1c4e9";
		public final static String c200 = "#b39ddb";
		public final static String c300 = "#9575cd";
		public final static String c400 = "#7e57c2";
		public final static String c500 = "#673ab7";
		public final static String c600 = "#5e35b1";
		public final static String c700 = "#512da8";
		public final static String c800 = "#4527a0";
		public final static String c900 = "#311b92";
		public final static String cA100 = "#b388ff";
		public final static String cA200 = "#7c4dff";
		public final static String cA400 = "#651fff";
		public final static String cA700 = "#6200ea";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 4, allColors 24 to 29. Index 29, the group's last entry, is c800 "#283593".
	 */
	public static class PaletteIndigo {
		public final static String main = "#3f51b5";
		public final static String c50 = "#e8eaf6";
		public final static String c100 = "#c5cae9";
		public final static String c200 = "#9fa8da";
		public final static String c300 = "#7986cb";
		public final static String c400 = "#5c6bc0";
		public final static String c500 = "#3f51b5";
		public final static String c600 = "#3949ab";
		public final static String c700 = "#303f9f";
		public final static String c800 = "#283593";
		public final static String c900 = "#1a237e";
		public final static String cA100 = "#8c9eff";
		public final static String cA200 = "#536dfe";
		public final static String cA400 = "#3d5afe";
		public final static String cA700 = "#304ffe";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 5, allColors 30 to 35. Both main and c500 hold "#5677fc", and only c500 is
	 * listed in palette, so the value appears once.
	 */
	public static class PaletteBlue {
		public final static String main = "#5677fc";
		public final static String c50 = "#e7e9fd";
		public final static String c100 = "#d0d9ff";
		public final static String c200 = "#afbfff";
		public final static String c300 = "#91a7ff";
		public final static String c400 = "#738ffe";
		public final static String c500 = "#5677fc";
		public final static String c600 = "#4e6cef";
		public final static String c700 = "#455ede";
		public final static String c800 = "#3b50ce";
		public final static String c900 = "#2a36b1";
		public final static String cA100 = "#a6baff";
		public final static String cA200 = "#6889ff";
		public final static String cA400 = "#4d73ff";
		public final static String cA700 = "#4d69ff";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 6, allColors 36 to 41.
	 */
	public static class PaletteLightBlue {
		public final static String main = "#03a9f4";
		public final static String c50 = "#e1f5fe";
		public final static String c100 = "#b3e5fc";
		public final static String c200 = "#81d4fa";
		public final static String c300 = "#4fc3f7";
		public final static String c400 = "#29b6f6";
		public final static String c500 = "#03a9f4";
		public final static String c600 = "#039be5";
		public final static String c700 = "#0288d1";
		public final static String c800 = "#0277bd";
		public final static String c900 = "#01579b";
		public final static String cA100 = "#80d8ff";
		public final static String cA200 = "#40c4ff";
		public final static String cA400 = "#00b0ff";
		public final static String cA700 = "#0091ea";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 7, allColors 42 to 47. Index 47 is c800 "#00838f".
	 */
	public static class PaletteCyan {
		public final static String main = "#00bcd4";
		public final static String c50 = "#e0f7fa";
		public final static String c100 = "#b2ebf2";
		public final static String c200 = "#80deea";
		public final static String c300 = "#4dd0e1";
		public final static String c400 = "#26c6da";
		public final static String c500 = "#00bcd4";
		public final static String c600 = "#00acc1";
		public final static String c700 = "#0097a7";
		public final static String c800 = "#00838f";
		public final static String c900 = "#006064";
		public final static String cA100 = "#84ffff";
		public final static String cA200 = "#18ffff";
		public final static String cA400 = "#00e5ff";
		public final static String cA700 = "#00b8d4";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 8, allColors 48 to 53.
	 */
	public static class PaletteTeal {
		public final static String main = "#009688";
		public final static String c50 = "#e0f2f1";
		public final static String c100 = "#b2dfdb";
		public final static String c200 = "#80cbc4";
		public final static String c300 = "#4db6ac";
		public final static String c400 = "#26a69a";
		public final static String c500 = "#009688";
		public final static String c600 = "#00897b";
		public final static String c700 = "#00796b";
		public final static String c800 = "#00695c";
		public final static String c900 = "#004d40";
		public final static String cA100 = "#a7ffeb";
		public final static String cA200 = "#64ffda";
		public final static String cA400 = "#1de9b6";
		public final static String cA700 = "#00bfa5";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 9, allColors 54 to 59. Index 54 is c300 "#42bd41".
	 */
	public static class PaletteGreen {
		public final static String main = "#259b24";
		public final static String c50 = "#d0f8ce";
		public final static String c100 = "#a3e9a4";
		public final static String c200 = "#72d572";
		public final static String c300 = "#42bd41";
		public final static String c400 = "#2baf2b";
		public final static String c500 = "#259b24";
		public final static String c600 = "#0a8f08";
		public final static String c700 = "#0a7e07";
		public final static String c800 = "#056f00";
		public final static String c900 = "#0d5302";
		public final static String cA100 = "#a2f78d";
		public final static String cA200 = "#5af158";
		public final static String cA400 = "#14e715";
		public final static String cA700 = "#12c700";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 10, allColors 60 to 65.
	 */
	public static class PaletteLightGreen {
		public final static String main = "#8bc34a";
		public final static String c50 = "#f1f8e9";
		public final static String c100 = "#dcedc8";
		public final static String c200 = "#c5e1a5";
		public final static String c300 = "#aed581";
		public final static String c400 = "#9ccc65";
		public final static String c500 = "#8bc34a";
		public final static String c600 = "#7cb342";
		public final static String c700 = "#689f38";
		public final static String c800 = "#558b2f";
		public final static String c900 = "#33691e";
		public final static String cA100 = "#ccff90";
		public final static String cA200 = "#b2ff59";
		public final static String cA400 = "#76ff03";
		public final static String cA700 = "#64dd17";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 11, allColors 66 to 71.
	 */
	public static class PaletteLime {
		public final static String main = "#cddc39";
		public final static String c50 = "#f9fbe7";
		public final static String c100 = "#f0f4c3";
		public final static String c200 = "#e6ee9c";
		public final static String c300 = "#dce775";
		public final static String c400 = "#d4e157";
		public final static String c500 = "#cddc39";
		public final static String c600 = "#c0ca33";
		public final static String c700 = "#afb42b";
		public final static String c800 = "#9e9d24";
		public final static String c900 = "#827717";
		public final static String cA100 = "#f4ff81";
		public final static String cA200 = "#eeff41";
		public final static String cA400 = "#c6ff00";
		public final static String cA700 = "#aeea00";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 12, allColors 72 to 77. Index 74 is c500 "#ffeb3b", equal to main.
	 */
	public static class PaletteYellow {
		public final static String main = "#ffeb3b";
		public final static String c50 = "#fffde7";
		public final static String c100 = "#fff9c4";
		public final static String c200 = "#fff59d";
		public final static String c300 = "#fff176";
		public final static String c400 = "#ffee58";
		public final static String c500 = "#ffeb3b";
		public final static String c600 = "#fdd835";
		public final static String c700 = "#fbc02d";
		public final static String c800 = "#f9a825";
		public final static String c900 = "#f57f17";
		public final static String cA100 = "#ffff8d";
		public final static String cA200 = "#ffff00";
		public final static String cA400 = "#ffea00";
		public final static String cA700 = "#ffd600";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 13, allColors 78 to 83.
	 */
	public static class PaletteAmber {
		public final static String main = "#ffc107";
		public final static String c50 = "#fff8e1";
		public final static String c100 = "#ffecb3";
		public final static String c200 = "#ffe082";
		public final static String c300 = "#ffd54f";
		public final static String c400 = "#ffca28";
		public final static String c500 = "#ffc107";
		public final static String c600 = "#ffb300";
		public final static String c700 = "#ffa000";
		public final static String c800 = "#ff8f00";
		public final static String c900 = "#ff6f00";
		public final static String cA100 = "#ffe57f";
		public final static String cA200 = "#ffd740";
		public final static String cA400 = "#ffc400";
		public final static String cA700 = "#ffab00";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 14, allColors 84 to 89.
	 */
	public static class PaletteOrange {
		public final static String main = "#ff9800";
		public final static String c50 = "#fff3e0";
		public final static String c100 = "#ffe0b2";
		public final static String c200 = "#ffcc80";
		public final static String c300 = "#ffb74d";
		public final static String c400 = "#ffa726";
		public final static String c500 = "#ff9800";
		public final static String c600 = "#fb8c00";
		public final static String c700 = "#f57c00";
		public final static String c800 = "#ef6c00";
		public final static String c900 = "#e65100";
		public final static String cA100 = "#ffd180";
		public final static String cA200 = "#ffab40";
		public final static String cA400 = "#ff9100";
		public final static String cA700 = "#ff6d00";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 15, allColors 90 to 95.
	 */
	public static class PaletteDeepOrange {
		public final static String main = "#ff5722";
		public final static String c50 = "#fbe9e7";
		public final static String c100 = "#ffccbc";
		public final static String c200 = "#ffab91";
		public final static String c300 = "#ff8a65";
		public final static String c400 = "#ff7043";
		public final static String c500 = "#ff5722";
		public final static String c600 = "#f4511e";
		public final static String c700 = "#e64a19";
		public final static String c800 = "#d84315";
		public final static String c900 = "#bf360c";
		public final static String cA100 = "#ff9e80";
		public final static String cA200 = "#ff6e40";
		public final static String cA400 = "#ff3d00";
		public final static String cA700 = "#dd2c00";
		/**
		 * Uses the same c300 to c800 selection as every other group, so this group also
		 * contributes exactly six entries.
		 */
		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 16, allColors 96 to 101. Unlike the groups above, it defines no cA fields;
	 * palette never uses those fields anyway.
	 */
	public static class PaletteBrown {
		public final static String main = "#795548";
		public final static String c50 = "#efebe9";
		public final static String c100 = "#d7ccc8";
		public final static String c200 = "#bcaaa4";
		public final static String c300 = "#a1887f";
		public final static String c400 = "#8d6e63";
		public final static String c500 = "#795548";
		public final static String c600 = "#6d4c41";
		public final static String c700 = "#5d4037";
		public final static String c800 = "#4e342e";
		public final static String c900 = "#3e2723";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Palettes index 17, allColors 102 to 107. Index 102 is c300 "#e0e0e0".
	 */
	public static class PaletteGrey {
		public final static String main = "#9e9e9e";
		public final static String c50 = "#fafafa";
		public final static String c100 = "#f5f5f5";
		public final static String c200 = "#eeeeee";
		public final static String c300 = "#e0e0e0";
		public final static String c400 = "#bdbdbd";
		public final static String c500 = "#9e9e9e";
		public final static String c600 = "#757575";
		public final static String c700 = "#616161";
		public final static String c800 = "#424242";
		public final static String c900 = "#212121";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

	/**
	 * Registered last: palettes index 18, allColors 108 to 113. That is why allColors.size() is
	 * 114 after initialization.
	 */
	public static class PaletteBlueGrey {
		public final static String main = "#607d8b";
		public final static String c50 = "#eceff1";
		public final static String c100 = "#cfd8dc";
		public final static String c200 = "#b0bec5";
		public final static String c300 = "#90a4ae";
		public final static String c400 = "#78909c";
		public final static String c500 = "#607d8b";
		public final static String c600 = "#546e7a";
		public final static String c700 = "#455a64";
		public final static String c800 = "#37474f";
		public final static String c900 = "#263238";

		public final static String[] palette = { c300, c400, c500, c600, c700,
				c800 };

	}

}
