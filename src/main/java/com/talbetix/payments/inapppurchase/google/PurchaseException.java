/*
 * Checked exception for purchase failures that carry only an optional message and no response
 * code.
 */
package com.talbetix.payments.inapppurchase.google;

class PurchaseException extends Exception {

  public PurchaseException() {
    super();
  }

  public PurchaseException( String detailMessage ) {
    super( detailMessage );
  }
}
