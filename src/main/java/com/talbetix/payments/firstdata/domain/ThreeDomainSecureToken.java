package com.talbetix.payments.firstdata.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The wallet's encrypted payment token sent under "3DS": its data, signature and version as the
 * wallet gave them. Unknown input fields are skipped; empty values are omitted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ThreeDomainSecureToken {
	@JsonProperty("data")
	private String data;
	@JsonProperty("signature")
	private String signature;
	@JsonProperty("version")
	private String version;
}
