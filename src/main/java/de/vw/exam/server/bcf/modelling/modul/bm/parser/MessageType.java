package de.vw.exam.server.bcf.modelling.modul.bm.parser;

/**
 * This enumeration specifies the available message types.
 * 
 */
public enum MessageType {

  /**
   * Receive message type.
   */
  RX("Rx"),
  /**
   * Transmit message type.
   */
  TX("Tx");

  /**
   * getLiteral gives the mixed-case form "Rx" or "Tx", while name() gives "RX" or "TX".
   */
  private final String literal;

  private MessageType(String aLiteral) {
    literal = aLiteral;
  }

  public String getLiteral() {
    return literal;
  }

}
