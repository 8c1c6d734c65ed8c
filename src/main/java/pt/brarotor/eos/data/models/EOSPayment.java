/*
 * Holds one payment read from a server JSON object: amount, currency, an optional timestamp and an
 * optional card document. The timestamp keeps its raw text in datetime and a transient parsed
 * Date, which getDateTime() rebuilds after deserialization.
 */
package pt.brarotor.eos.data.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pt.brarotor.eos.utils.DateTimeUtils;

public class EOSPayment extends EOSBaseModel {
	
	
	private static final String AMOUNT_KEY = "amount";
	private static final String CURRENCY_KEY = "currency";
	private static final String DATE_TIME_KEY = "datetime";
	private static final String DATE_KEY = "date";
	private static final String PAY_DOCUMENT_KEY = "pay_document";
	private static final long serialVersionUID = -4730548242794147224L;
	
	public double amount;
	public String currency;
	public DateObject datetime;
	public EOSCardInfoData pay_document; 
	
	class DateObject implements Serializable {
		String date;
	}

	private transient Date dateTime;
	
	public EOSPayment(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		// amount and currency are required keys; getDouble and getString throw JSONException when
		// either is missing.
		amount = jsonObject.getDouble(AMOUNT_KEY);
		currency = jsonObject.getString(CURRENCY_KEY);
		if(!jsonObject.isNull(DATE_TIME_KEY)){
			JSONObject j = jsonObject.getJSONObject(DATE_TIME_KEY);
			String dateString = j.getString(DATE_KEY);
			// Fills both the datetime field and the transient cache, so getDateTime() returns this
			// value also after deserialization.
			datetime = new DateObject();
			datetime.date = dateString;
			dateTime = DateTimeUtils.getInstance().parseIsoDate(dateString);
		}
		
		if(!jsonObject.isNull(PAY_DOCUMENT_KEY)){
			pay_document = new EOSCardInfoData( jsonObject.getJSONObject(PAY_DOCUMENT_KEY) );
		}
	}
	
	public double getAmount() {
		return amount;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public Date getDateTime(SimpleDateFormat dateFormat){
		// Reparses with the given format and replaces the cached date; datetime must be non-null.
		dateTime = DateTimeUtils.getInstance().parseDate(datetime.date,dateFormat);
		return  dateTime;
	}
	
	public Date getDateTime(){
		// Parses the ISO text once and caches it; this needs datetime, which the constructor sets
		// only when the key is present.
		if(dateTime==null) dateTime = DateTimeUtils.getInstance().parseIsoDate(datetime.date);
		return dateTime;
	}
	
	public  EOSCardInfoData  getPayDocument(){
		return pay_document;
	}
}
