/*
 * Plain record of one message: network, type, SIM slot, number, text and time, with message-type
 * constants.
 */
package com.quadeno.callsmsblocker.data;

public class LBMessage {

  public static final int   ALL = -1;
  public static final int   INBOX = 1;
  public static final int   SENT = 2;
  public static final int   DRAFT = 3;
  public static final int   OUTBOX = 4;
  public static final int   FAILED = 5;
  public static final int   QUEUED = 6;

  /**
   * Holds only SENT, INBOX and ALL; DRAFT, OUTBOX, FAILED and QUEUED are left out.
   */
  public static final int[] MSGTYPES = { SENT, INBOX,  ALL };

  public MOBILENETWORK          provider;
  public int                type;
  public int                originalSimSlot;
  public String             number;
  public String             message;
  public long               time;

}
