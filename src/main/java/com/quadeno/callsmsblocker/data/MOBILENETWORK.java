/*
 * Names mobile networks and sorts a phone number into one of them. getNetwork returns OTHER for
 * numbers shorter than 10 characters and INTERNATIONAL for a leading '+' without +84. Every other
 * number is tried against the operator patterns.
 */
package com.quadeno.callsmsblocker.data;

public enum MOBILENETWORK {
  VINAPHONE, MOBIFONE, VIETTEL, VIETNAMMOBILE, BEELINE, INTERNATIONAL, OTHER;

  /**
   * Parallel to TELCO_REGEXS: the pattern at index i selects the network at index i.
   */
  static final MOBILENETWORK[] TELCOS = { VINAPHONE, MOBIFONE, VIETTEL, VIETNAMMOBILE, BEELINE };
  static final String[] TELCO_REGEXS = {
    "((\\+|)84|0|)(9(1|4)|123|124|125|127|129)\\d{7}", // vinaphone
    "((\\+|)84|0|)(9(0|3)|12(0|1|2|6|8))\\d{7}", // mobifone
    "((\\+|)84|0|)(9(6|7|8)|16(2|3|4|5|6|7|8|9))\\d{7}", // viettel
    "((\\+|)84|0|)(9(2)|18(6|8))\\d{7}", // gmobile, vietnammobile
    "((\\+|)84|0|)(9(9)|19(9))\\d{7}" // beeline
  };

  /**
   * The name must match a constant exactly, case included; any other name, null too, falls back to
   * OTHER.
   */
  public static MOBILENETWORK createFromName(String name) {
    try {
      return MOBILENETWORK.valueOf(name);
    } catch (Throwable e) {
      return OTHER;
    }
  }

  public static MOBILENETWORK getMobileOperator(String number) {
    if (number == null) {
      return OTHER;
    }
    for (int operatorIdx = 0; operatorIdx < TELCOS.length; operatorIdx++) {
      // String.matches needs the whole number to fit, and the first pattern in order wins.
      // Example: "0912345678" is "0", then "91", then seven digits, so it gives VINAPHONE; the
      // same number with spaces gives OTHER.
      if (number.matches(TELCO_REGEXS[operatorIdx])) {
        return TELCOS[operatorIdx];
      }
    }

    return OTHER;
  }

  public static MOBILENETWORK getNetwork(String number) {
    if (number.length() < 10) {
      return OTHER;
    }

    if (number.charAt(0) == '+' && !number.startsWith("+84")) {
      return INTERNATIONAL;
    }

    return getMobileOperator(number);
  }

}
