/*
 * Holds the payment method, 3-D Secure token and transaction type of a payment request for
 * Jackson. Jackson reads the private fields directly under their JSON names, ignores unknown input
 * properties and leaves null or empty values out of the output.
 */
package com.talbetix.payments.firstdata.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
		fieldVisibility     = JsonAutoDetect.Visibility.ANY,
		getterVisibility    = JsonAutoDetect.Visibility.DEFAULT,
		setterVisibility    = JsonAutoDetect.Visibility.DEFAULT
)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PayeezyTransactionRequest {
	@JsonProperty("method")
	private String paymentMethod;
	@JsonProperty("3DS")
	private ThreeDomainSecureToken threeDomainSecureToken;
	@JsonProperty("transaction_type")
	private String transactionType;
	public String getPaymentMethod() {
		// Returns the stored value lowercased using the default locale, or null when it is unset;
		// the setter keeps the caller's original case.
		return paymentMethod!=null?paymentMethod.toLowerCase():null;
	}
	public ThreeDomainSecureToken getThreeDomainSecureToken() {
		return threeDomainSecureToken;
	}
	public String getTransactionType() {
		return transactionType!=null?transactionType.toLowerCase():null;
	}
	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
	public void setThreeDomainSecureToken(ThreeDomainSecureToken threeDomainSecureToken) {
		this.threeDomainSecureToken = threeDomainSecureToken;
	}
	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}
}
