/*
 * Checked exception that carries a BillingResult built from a response code and message. The
 * exception's own message is taken from that result, an optional cause is chained, and getResult
 * lets the catcher read the code back.
 */
package com.talbetix.payments.inapppurchase.google;

class PurchaseResultException extends Exception {

  private final BillingResult result;

  public PurchaseResultException( int response, String message ) {
    this( new BillingResult( response, message ) );
  }

  public PurchaseResultException( int response, String message, Exception ex ) {
    this( new BillingResult( response, message ), ex );
  }

  private PurchaseResultException( BillingResult result ) {
    this( result, null );
  }

  private PurchaseResultException( BillingResult result, Exception ex ) {
    super( result.getMessage(), ex );
    this.result = result;
  }

  public BillingResult getResult() {
    return result;
  }
}
