/*
 * Data types that JsonParser fills from an alerts response through @JsonParsableAttribute field
 * annotations. The response holds a required user id and an array of Alert entries. Each Alert has
 * a type string, an optional hero flag and an AlertData payload with voucher details and a nested
 * colour and tracking block. getAlertType reduces type and hero to one of two enum values.
 */
package com.drarivex.game.shared.engine.types;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;
import java.util.Date;

public class AlertsJson implements Serializable {
	
	/**
	 * Expected values of Alert.type; only VOUCHER is tested by getAlertType.
	 */
	public static final String VOUCHER = "voucher";
	public static final String EDITORIAL = "editorial";
	
	private static final long serialVersionUID = 1L;
	
	public static class Alert implements Serializable {
		
		
		public static enum AlertType { Voucher, SponsorVoucher };
		
		private static final long serialVersionUID = 1L;

		/**
		 * See VOUCHER and EDITORIAL
		 */
		@JsonParsableAttribute(required=true)
		public String type;
		
		/**
		 * When the key is absent, the annotation's defaultValue is "false"; getAlertType also
		 * treats a null hero as false.
		 */
		@JsonParsableAttribute(required=false, defaultValue = "false")
		public Boolean hero;
		
		@JsonParsableAttribute()
		public AlertData data;
		
		/**
		 * Only the pair type "voucher" with hero true gives SponsorVoucher. For example, type
		 * "editorial" gives Voucher, and type "voucher" with hero null or false also gives
		 * Voucher.
		 */
		public AlertType getAlertType() {
			Meldelio.evaluateEvent(this, "getAlertType", null);
			// The null check comes first because contentEquals on a null type would throw.
			if ((type == null) || !type.contentEquals(VOUCHER)) return AlertType.Voucher;			
			// Don't know about anything other than vouchers
			return (((hero==null) ||  !hero) ? AlertType.Voucher : AlertType.SponsorVoucher);								
		}
		
		public static class AlertData implements Serializable {

			private static final long serialVersionUID = 1L;
			
			@JsonParsableAttribute(required=false)
			public Date expires;
			
			/**
			 * The name argument maps the JSON key alert_id onto the camel-case field;
			 * list_display_url below is mapped the same way.
			 */
			@JsonParsableAttribute(name="alert_id")
			public String alertId;

			@JsonParsableAttribute(required=false)
			public String tracking_click;

			@JsonParsableAttribute(required=false)
			public String image;
			
			@JsonParsableAttribute(required=false)
			public Float copy_code;
			
			@JsonParsableAttribute(required=false)
			public Date issued;
			
			@JsonParsableAttribute(required=false)
			public String details;
			
			@JsonParsableAttribute(required=false)
			public String tracking_shown;
			
			public static class AlertDataData implements Serializable {
				
				private static final long serialVersionUID = 1L;
				
				@JsonParsableAttribute(required=false)
				public String ends_in_color;
				
				@JsonParsableAttribute(required=false)
				public String background_color;
				
				@JsonParsableAttribute(required=false)
				public String text_color;

				@JsonParsableAttribute(required=false)
				public String title_color;

				@JsonParsableAttribute(required=false)
				public String tracking_click;

				@JsonParsableAttribute(required=false)
				public String tracking_shown;

				
			}
			
			@JsonParsableAttribute(required=false)
			public AlertDataData data;
			
						

			@JsonParsableAttribute(required=false)
			public String delete_url;

			@JsonParsableAttribute(name="list_display_url")
			public String listDisplayUrl;

			/**
			 * Being a primitive int, id cannot be null, unlike the other optional fields here.
			 */
			@JsonParsableAttribute(required=false)
			public int id;
			
			@JsonParsableAttribute(required=false)
			public String code;
						
			@JsonParsableAttribute(required=false)
			public String offer;
						
			@JsonParsableAttribute(required=false)
			public String url;
			
			@JsonParsableAttribute(required=false)
			public String vendor;
						
			@JsonParsableAttribute(required=false)
			public String title;
			
			@JsonParsableAttribute(required=false)
			public String terms;
			
			@JsonParsableAttribute(required=false)
			public String terms_url;
			
		}
		
	};
	
	
	/**
	 * Both top-level keys are marked required, unlike most AlertData fields.
	 */
	@JsonParsableAttribute(required=true)
	public Alert[] alerts;
	

	@JsonParsableAttribute(required=true)
	public String user_id;
	
	
}
