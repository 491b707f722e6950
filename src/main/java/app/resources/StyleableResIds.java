/*
 * Holds fixed tables of int attribute values grouped into arrays, plus int constants that give
 * positions within those arrays. A reader takes one entry by pairing an array with a position
 * constant from its own group: attrResIds[attrResIdsIndex13] yields 2130903189. The same value
 * often sits at different positions in different arrays, so a position from one group selects an
 * unrelated entry in another. Each position constant is a compile-time constant that callers copy
 * in when built, while the arrays are read at run time, so editing an array without rebuilding its
 * readers can leave their copied positions pointing at shifted entries. There are no methods and
 * no other state.
 */
package app.resources;

// Attribute arrays, each followed by the positions of its entries that are read.
public final class StyleableResIds {
  /**
   * 29 entries in ascending order across four rows of 8, 8, 8 and 5, so valid positions run 0 to
   * 28; five of the values also appear in customAttrsStyleable.
   */
  public static final int[] attrResIds = {
    2130903091, 2130903092, 2130903093, 2130903146, 2130903147, 2130903148, 2130903149, 2130903150, 
    2130903151, 2130903154, 2130903158, 2130903159, 2130903171, 2130903189, 2130903190, 2130903191, 
    2130903192, 2130903193, 2130903200, 2130903204, 2130903224, 2130903241, 2130903252, 2130903255, 
    2130903256, 2130903317, 2130903320, 2130903347, 2130903356
  };

  /**
   * Only 18 of the 29 positions get a constant (0-3, 7, 9, 10, 12-15, 17, 20, 22, 25-28);
   * positions such as 4, 5 and 6 have none.
   */
  public static final int attrResIdsIndex0 = 0;

  public static final int attrResIdsIndex1 = 1;

  public static final int attrResIdsIndex2 = 2;

  public static final int attrResIdsIndex3 = 3;

  public static final int attrResIdsIndex7 = 7;

  /**
   * Position 9 holds 2130903154, the entry between the 2130903151 at position 8 and the 2130903158
   * at position 10.
   */
  public static final int attrResIdsIndex9 = 9;

  public static final int attrResIdsIndex10 = 10;

  public static final int attrResIdsIndex12 = 12;

  public static final int attrResIdsIndex13 = 13;

  public static final int attrResIdsIndex14 = 14;

  public static final int attrResIdsIndex15 = 15;

  public static final int attrResIdsIndex17 = 17;

  public static final int attrResIdsIndex20 = 20;

  /**
   * Position 22 holds 2130903252, which iconStyleable keeps at position 4 and expandableStyleable
   * at 16.
   */
  public static final int attrResIdsIndex22 = 22;

  public static final int attrResIdsIndex25 = 25;

  public static final int attrResIdsIndex26 = 26;

  public static final int attrResIdsIndex27 = 27;

  /**
   * Last valid position; appending an entry after it moves no existing constant, but inserting
   * anywhere earlier shifts every later one.
   */
  public static final int attrResIdsIndex28 = 28;

  /**
   * A single entry, so position 0 is the only valid one; viewStyleable also holds the value
   * 16842931 at its position 0.
   */
  public static final int[] androidAttrsStyleable = {
    16842931
  };

  public static final int androidAttrsStyleableIndex0 = 0;

  /**
   * Single entry, so only position 0 is valid.
   */
  public static final int[] androidCheckedStyleable = {
    16843071
  };

  public static final int androidCheckedStyleableIndex0 = 0;

  /**
   * Six entries; 2130903189 sits here at position 3 but at position 13 in attrResIds, which shows
   * why positions can't cross arrays.
   */
  public static final int[] customAttrsStyleable = {
    2130903091, 2130903092, 2130903128, 2130903189, 2130903320, 2130903356
  };

  /**
   * Position 1 (2130903092) has no constant; the named positions are 0 and 2 to 5.
   */
  public static final int customAttrsStyleableIndex0 = 0;

  public static final int customAttrsStyleableIndex2 = 2;

  public static final int customAttrsStyleableIndex3 = 3;

  public static final int customAttrsStyleableIndex4 = 4;

  public static final int customAttrsStyleableIndex5 = 5;

  /**
   * Two entries, both with position constants.
   */
  public static final int[] buttonStyleable = {
    2130903176, 2130903201
  };

  public static final int buttonStyleableIndex0 = 0;

  public static final int buttonStyleableIndex1 = 1;

  /**
   * Eight entries, each with a constant from 0 to 7; position 0 holds the smallest value, so the
   * order stays ascending.
   */
  public static final int[] checkboxStyleable = {
    16842994, 2130903107, 2130903108, 2130903215, 2130903216, 2130903238, 2130903296, 2130903297
  };

  public static final int checkboxStyleableIndex0 = 0;

  public static final int checkboxStyleableIndex1 = 1;

  public static final int checkboxStyleableIndex2 = 2;

  public static final int checkboxStyleableIndex3 = 3;

  public static final int checkboxStyleableIndex4 = 4;

  public static final int checkboxStyleableIndex5 = 5;

  public static final int checkboxStyleableIndex6 = 6;

  public static final int checkboxStyleableIndex7 = 7;

  /**
   * Four entries; position 0 (16843033) has no constant, only positions 1 to 3 do.
   */
  public static final int[] fontFamilyStyleable = {
    16843033, 2130903312, 2130903345, 2130903346
  };

  public static final int fontFamilyStyleableIndex1 = 1;

  public static final int fontFamilyStyleableIndex2 = 2;

  public static final int fontFamilyStyleableIndex3 = 3;

  /**
   * Four entries, all named; position 0 holds 16843074, the same value seekBarStyleable keeps at
   * position 2.
   */
  public static final int[] gradientStyleable = {
    16843074, 2130903342, 2130903343, 2130903344
  };

  public static final int gradientStyleableIndex0 = 0;

  public static final int gradientStyleableIndex1 = 1;

  public static final int gradientStyleableIndex2 = 2;

  public static final int gradientStyleableIndex3 = 3;

  /**
   * Seven entries, positions 0 to 6 all named; position 0 holds 16842804, also menuItemStyleable's
   * position 0.
   */
  public static final int[] listItemStyleable = {
    16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
  };

  public static final int listItemStyleableIndex0 = 0;

  public static final int listItemStyleableIndex1 = 1;

  public static final int listItemStyleableIndex2 = 2;

  public static final int listItemStyleableIndex3 = 3;

  public static final int listItemStyleableIndex4 = 4;

  public static final int listItemStyleableIndex5 = 5;

  public static final int listItemStyleableIndex6 = 6;

  /**
   * Eight entries, but only positions 1 to 5 have constants; the values at 6 and 7 reappear in
   * cardStyleable at positions 11 and 12.
   */
  public static final int[] menuItemStyleable = {
    16842804, 2130903084, 2130903085, 2130903086, 2130903087, 2130903088, 2130903178, 2130903326
  };

  public static final int menuItemStyleableIndex1 = 1;

  public static final int menuItemStyleableIndex2 = 2;

  public static final int menuItemStyleableIndex3 = 3;

  public static final int menuItemStyleableIndex4 = 4;

  public static final int menuItemStyleableIndex5 = 5;

  /**
   * 120 entries in fifteen rows of eight, so valid positions are 0 to 119 and a value's row is its
   * position divided by 8.
   */
  public static final int[] recyclerViewStyleable = {
    16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043, 2130903044, 2130903045, 
    2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903054, 
    2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 
    2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 
    2130903073, 2130903074, 2130903075, 2130903076, 2130903077, 2130903083, 2130903100, 2130903101, 
    2130903102, 2130903103, 2130903104, 2130903105, 2130903110, 2130903111, 2130903114, 2130903115, 
    2130903132, 2130903133, 2130903134, 2130903135, 2130903136, 2130903137, 2130903138, 2130903140, 
    2130903141, 2130903143, 2130903152, 2130903156, 2130903157, 2130903160, 2130903162, 2130903166, 
    2130903167, 2130903168, 2130903169, 2130903170, 2130903191, 2130903199, 2130903213, 2130903214, 
    2130903217, 2130903218, 2130903219, 2130903220, 2130903221, 2130903222, 2130903223, 2130903248, 
    2130903249, 2130903250, 2130903251, 2130903253, 2130903273, 2130903274, 2130903275, 2130903276, 
    2130903280, 2130903281, 2130903282, 2130903283, 2130903309, 2130903310, 2130903324, 2130903327, 
    2130903328, 2130903329, 2130903330, 2130903331, 2130903332, 2130903333, 2130903334, 2130903335, 
    2130903336, 2130903357, 2130903358, 2130903359, 2130903360, 2130903365, 2130903367, 2130903368, 
    2130903369, 2130903370, 2130903371, 2130903372, 2130903373, 2130903374, 2130903375, 2130903376
  };

  /**
   * Only 14 of the 120 positions are named: 0, 1, 79 and the run from 109 to 119.
   */
  public static final int recyclerViewStyleableIndex0 = 0;

  public static final int recyclerViewStyleableIndex1 = 1;

  /**
   * 79 is the last slot of the tenth row (79 / 8 = 9 rounded down, counting rows from 0), holding
   * 2130903248.
   */
  public static final int recyclerViewStyleableIndex79 = 79;

  /**
   * Starts a run of eleven consecutive positions that ends at the array's last entry; 109 holds
   * 2130903365.
   */
  public static final int recyclerViewStyleableIndex109 = 109;

  public static final int recyclerViewStyleableIndex110 = 110;

  public static final int recyclerViewStyleableIndex111 = 111;

  public static final int recyclerViewStyleableIndex112 = 112;

  public static final int recyclerViewStyleableIndex113 = 113;

  public static final int recyclerViewStyleableIndex114 = 114;

  public static final int recyclerViewStyleableIndex115 = 115;

  public static final int recyclerViewStyleableIndex116 = 116;

  public static final int recyclerViewStyleableIndex117 = 117;

  public static final int recyclerViewStyleableIndex118 = 118;

  /**
   * Last valid position; 119 = 120 - 1.
   */
  public static final int recyclerViewStyleableIndex119 = 119;

  /**
   * A single entry, so position 0 is the only valid one.
   */
  public static final int[] searchViewStyleable = {
    2130903078
  };

  public static final int searchViewStyleableIndex0 = 0;

  /**
   * Three entries, each with its own position constant from 0 to 2.
   */
  public static final int[] spinnerStyleable = {
    16843173, 16843551, 2130903079
  };

  public static final int spinnerStyleableIndex0 = 0;

  public static final int spinnerStyleableIndex1 = 1;

  public static final int spinnerStyleableIndex2 = 2;

  /**
   * A color state list item's attributes are spinnerStyleable's: color, alpha and the compat alpha.
   */
  public static final int itemColor = 0;

  /**
   * Reading position 1 of spinnerStyleable gives 16843551, the same entry spinnerStyleableIndex1
   * selects.
   */
  public static final int itemAlpha = 1;

  /**
   * Position 2, the last valid one in a three-entry array; an array with fewer entries would throw
   * ArrayIndexOutOfBoundsException here.
   */
  public static final int itemAlphaCompat = 2;

  /**
   * Three entries, positions 0 to 2 all named.
   */
  public static final int[] switchStyleable = {
    16843015, 2130903112, 2130903113
  };

  public static final int switchStyleableIndex0 = 0;

  public static final int switchStyleableIndex1 = 1;

  public static final int switchStyleableIndex2 = 2;

  /**
   * Eight entries, all named from 0 to 7.
   */
  public static final int[] textAppearanceStyleable = {
    2130903081, 2130903082, 2130903096, 2130903131, 2130903164, 2130903187, 2130903308, 2130903338
  };

  public static final int textAppearanceStyleableIndex0 = 0;

  public static final int textAppearanceStyleableIndex1 = 1;

  public static final int textAppearanceStyleableIndex2 = 2;

  public static final int textAppearanceStyleableIndex3 = 3;

  public static final int textAppearanceStyleableIndex4 = 4;

  public static final int textAppearanceStyleableIndex5 = 5;

  public static final int textAppearanceStyleableIndex6 = 6;

  public static final int textAppearanceStyleableIndex7 = 7;

  /**
   * Nine entries, all named; position 0 holds 16842927, also expandableStyleable's position 0, and
   * position 5 holds 2130903159, attrResIds' position 11.
   */
  public static final int[] toolbarStyleable = {
    16842927, 16842948, 16843046, 16843047, 16843048, 2130903159, 2130903161, 2130903237, 2130903294
  };

  public static final int toolbarStyleableIndex0 = 0;

  public static final int toolbarStyleableIndex1 = 1;

  public static final int toolbarStyleableIndex2 = 2;

  public static final int toolbarStyleableIndex3 = 3;

  public static final int toolbarStyleableIndex4 = 4;

  public static final int toolbarStyleableIndex5 = 5;

  public static final int toolbarStyleableIndex6 = 6;

  public static final int toolbarStyleableIndex7 = 7;

  public static final int toolbarStyleableIndex8 = 8;

  /**
   * Four entries, but only positions 0 and 3 have constants.
   */
  public static final int[] viewStyleable = {
    16842931, 16842996, 16842997, 16843137
  };

  public static final int viewStyleableIndex0 = 0;

  public static final int viewStyleableIndex3 = 3;

  /**
   * Two entries, both named.
   */
  public static final int[] marginStyleable = {
    16843436, 16843437
  };

  public static final int marginStyleableIndex0 = 0;

  public static final int marginStyleableIndex1 = 1;

  /**
   * Six entries, all named; five of them also sit in themeStyleable one or two places further on.
   */
  public static final int[] paddingStyleable = {
    16842766, 16842960, 16843156, 16843230, 16843231, 16843232
  };

  /**
   * Position 0 is 16842766, found at position 1 of themeStyleable.
   */
  public static final int paddingStyleableIndex0 = 0;

  /**
   * Position 1 is 16842960, found at position 2 of themeStyleable and position 0 of chipStyleable.
   */
  public static final int paddingStyleableIndex1 = 1;

  public static final int paddingStyleableIndex2 = 2;

  public static final int paddingStyleableIndex3 = 3;

  public static final int paddingStyleableIndex4 = 4;

  public static final int paddingStyleableIndex5 = 5;

  /**
   * 23 entries in rows of nine, nine and five, so valid positions are 0 to 22, each with a
   * constant.
   */
  public static final int[] themeStyleable = {
    16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 
    16843235, 16843236, 16843237, 16843375, 2130903053, 2130903071, 2130903072, 2130903080, 2130903145, 
    2130903194, 2130903195, 2130903242, 2130903293, 2130903361
  };

  public static final int themeStyleableIndex0 = 0;

  public static final int themeStyleableIndex1 = 1;

  public static final int themeStyleableIndex2 = 2;

  public static final int themeStyleableIndex3 = 3;

  public static final int themeStyleableIndex4 = 4;

  public static final int themeStyleableIndex5 = 5;

  public static final int themeStyleableIndex6 = 6;

  public static final int themeStyleableIndex7 = 7;

  public static final int themeStyleableIndex8 = 8;

  public static final int themeStyleableIndex9 = 9;

  public static final int themeStyleableIndex10 = 10;

  public static final int themeStyleableIndex11 = 11;

  public static final int themeStyleableIndex12 = 12;

  public static final int themeStyleableIndex13 = 13;

  public static final int themeStyleableIndex14 = 14;

  public static final int themeStyleableIndex15 = 15;

  public static final int themeStyleableIndex16 = 16;

  public static final int themeStyleableIndex17 = 17;

  public static final int themeStyleableIndex18 = 18;

  public static final int themeStyleableIndex19 = 19;

  public static final int themeStyleableIndex20 = 20;

  public static final int themeStyleableIndex21 = 21;

  /**
   * Last valid position, 23 - 1.
   */
  public static final int themeStyleableIndex22 = 22;

  /**
   * Nine entries; only positions 1, 5, 7 and 8 are named, and position 0 holds 16842926, also
   * recyclerViewStyleable's position 1.
   */
  public static final int[] tabLayoutStyleable = {
    16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903254, 2130903315
  };

  public static final int tabLayoutStyleableIndex1 = 1;

  public static final int tabLayoutStyleableIndex5 = 5;

  public static final int tabLayoutStyleableIndex7 = 7;

  public static final int tabLayoutStyleableIndex8 = 8;

  /**
   * Three entries with constants only for 0 and 2; position 0's value 16843126 is also
   * iconStyleable's position 1.
   */
  public static final int[] progressStyleable = {
    16843126, 16843465, 2130903243
  };

  public static final int progressStyleableIndex0 = 0;

  public static final int progressStyleableIndex2 = 2;

  /**
   * Two entries, both named.
   */
  public static final int[] rangeStyleable = {
    2130903244, 2130903247
  };

  public static final int rangeStyleableIndex0 = 0;

  public static final int rangeStyleableIndex1 = 1;

  /**
   * 17 entries in rows of eight, eight and one, so positions 0 to 16 are valid and all named;
   * position 0's 16842970 is also dividerStyleable's position 1.
   */
  public static final int[] imageStyleable = {
    16842970, 16843039, 16843296, 16843364, 2130903127, 2130903144, 2130903155, 2130903188, 
    2130903196, 2130903206, 2130903271, 2130903272, 2130903278, 2130903279, 2130903316, 2130903321, 
    2130903366
  };

  public static final int imageStyleableIndex0 = 0;

  public static final int imageStyleableIndex1 = 1;

  public static final int imageStyleableIndex2 = 2;

  public static final int imageStyleableIndex3 = 3;

  public static final int imageStyleableIndex4 = 4;

  public static final int imageStyleableIndex5 = 5;

  public static final int imageStyleableIndex6 = 6;

  public static final int imageStyleableIndex7 = 7;

  public static final int imageStyleableIndex8 = 8;

  public static final int imageStyleableIndex9 = 9;

  public static final int imageStyleableIndex10 = 10;

  public static final int imageStyleableIndex11 = 11;

  public static final int imageStyleableIndex12 = 12;

  public static final int imageStyleableIndex13 = 13;

  public static final int imageStyleableIndex14 = 14;

  public static final int imageStyleableIndex15 = 15;

  /**
   * Last valid position, the lone entry of the third row.
   */
  public static final int imageStyleableIndex16 = 16;

  /**
   * Five entries, all named; position 4's 2130903252 also appears in attrResIds and
   * expandableStyleable.
   */
  public static final int[] iconStyleable = {
    16842930, 16843126, 16843131, 16843362, 2130903252
  };

  public static final int iconStyleableIndex0 = 0;

  public static final int iconStyleableIndex1 = 1;

  public static final int iconStyleableIndex2 = 2;

  public static final int iconStyleableIndex3 = 3;

  public static final int iconStyleableIndex4 = 4;

  /**
   * Fourteen entries in rows of eight and six, all named from 0 to 13.
   */
  public static final int[] seekBarStyleable = {
    16843044, 16843045, 16843074, 2130903295, 2130903311, 2130903322, 2130903323, 2130903325, 
    2130903339, 2130903340, 2130903341, 2130903362, 2130903363, 2130903364
  };

  public static final int seekBarStyleableIndex0 = 0;

  public static final int seekBarStyleableIndex1 = 1;

  public static final int seekBarStyleableIndex2 = 2;

  public static final int seekBarStyleableIndex3 = 3;

  public static final int seekBarStyleableIndex4 = 4;

  public static final int seekBarStyleableIndex5 = 5;

  public static final int seekBarStyleableIndex6 = 6;

  public static final int seekBarStyleableIndex7 = 7;

  public static final int seekBarStyleableIndex8 = 8;

  public static final int seekBarStyleableIndex9 = 9;

  public static final int seekBarStyleableIndex10 = 10;

  public static final int seekBarStyleableIndex11 = 11;

  public static final int seekBarStyleableIndex12 = 12;

  public static final int seekBarStyleableIndex13 = 13;

  /**
   * Thirteen entries; positions 6 to 9 have no constants, so the named positions jump from 5 to
   * 10.
   */
  public static final int[] cardStyleable = {
    16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 
    16843108, 16843692, 2130903178, 2130903326
  };

  public static final int cardStyleableIndex0 = 0;

  public static final int cardStyleableIndex1 = 1;

  public static final int cardStyleableIndex2 = 2;

  public static final int cardStyleableIndex3 = 3;

  public static final int cardStyleableIndex4 = 4;

  public static final int cardStyleableIndex5 = 5;

  public static final int cardStyleableIndex10 = 10;

  public static final int cardStyleableIndex11 = 11;

  public static final int cardStyleableIndex12 = 12;

  /**
   * 29 entries, all named from 0 to 28; the run 2130903146 to 2130903151 sits here at positions 5
   * to 10 but at 3 to 8 in attrResIds.
   */
  public static final int[] expandableStyleable = {
    16842927, 16843072, 2130903106, 2130903129, 2130903130, 2130903146, 2130903147, 2130903148, 
    2130903149, 2130903150, 2130903151, 2130903224, 2130903225, 2130903236, 2130903239, 2130903240, 
    2130903252, 2130903317, 2130903318, 2130903319, 2130903347, 2130903348, 2130903349, 2130903350, 
    2130903351, 2130903352, 2130903353, 2130903354, 2130903355
  };

  public static final int expandableStyleableIndex0 = 0;

  public static final int expandableStyleableIndex2 = 2;

  public static final int expandableStyleableIndex3 = 3;

  public static final int expandableStyleableIndex4 = 4;

  public static final int expandableStyleableIndex5 = 5;

  public static final int expandableStyleableIndex6 = 6;

  public static final int expandableStyleableIndex7 = 7;

  public static final int expandableStyleableIndex8 = 8;

  public static final int expandableStyleableIndex9 = 9;

  public static final int expandableStyleableIndex10 = 10;

  public static final int expandableStyleableIndex11 = 11;

  public static final int expandableStyleableIndex12 = 12;

  public static final int expandableStyleableIndex13 = 13;

  public static final int expandableStyleableIndex14 = 14;

  public static final int expandableStyleableIndex15 = 15;

  public static final int expandableStyleableIndex16 = 16;

  public static final int expandableStyleableIndex17 = 17;

  public static final int expandableStyleableIndex18 = 18;

  public static final int expandableStyleableIndex19 = 19;

  public static final int expandableStyleableIndex20 = 20;

  public static final int expandableStyleableIndex21 = 21;

  public static final int expandableStyleableIndex22 = 22;

  public static final int expandableStyleableIndex23 = 23;

  public static final int expandableStyleableIndex24 = 24;

  public static final int expandableStyleableIndex25 = 25;

  public static final int expandableStyleableIndex26 = 26;

  public static final int expandableStyleableIndex27 = 27;

  /**
   * Last valid position, the fifth entry of the fourth row.
   */
  public static final int expandableStyleableIndex28 = 28;

  /**
   * Five entries with constants only for positions 0 and 4.
   */
  public static final int[] dividerStyleable = {
    16842752, 16842970, 2130903245, 2130903246, 2130903337
  };

  public static final int dividerStyleableIndex0 = 0;

  public static final int dividerStyleableIndex4 = 4;

  /**
   * Three entries, all named.
   */
  public static final int[] badgeStyleable = {
    16842964, 2130903094, 2130903095
  };

  public static final int badgeStyleableIndex0 = 0;

  public static final int badgeStyleableIndex1 = 1;

  public static final int badgeStyleableIndex2 = 2;

  /**
   * Three entries, all named; 16842960 and 16842994 also appear at position 1 of paddingStyleable
   * and position 0 of checkboxStyleable.
   */
  public static final int[] chipStyleable = {
    16842960, 16842994, 16842995
  };

  public static final int chipStyleableIndex0 = 0;

  public static final int chipStyleableIndex1 = 1;

  /**
   * Last valid position; adding an entry before it would require moving this constant too.
   */
  public static final int chipStyleableIndex2 = 2;
}
