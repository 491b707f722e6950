/*
 * Plain record of one call-log entry: network, type, SIM slot, number, time and duration, with
 * type constants.
 */
package com.quadeno.callsmsblocker.data;

public class LBCallLog {

  public static final int            ALL = -1;
  public static final int            ONGOING = 1;
  public static final int            OUTGOING = 2;

  /**
   * Lists OUTGOING first, then ONGOING, then ALL (-1).
   */
  public static final int[]          CALLTYPES = { OUTGOING, ONGOING,  ALL };

  public MOBILENETWORK provider;
  public int                         type;
  public int                         originalSimSlot;
  public String                      number;
  public long                        time;
  public int                         duration;

}
