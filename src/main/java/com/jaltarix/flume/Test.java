/*
 * Converts a fixed logistics-event XML string to JSON with the org.json XML parser and prints the
 * result, as a standalone check run from main.
 */
package com.jaltarix.flume;

import org.json.JSONObject;
import org.json.XML;

public class Test {
  public static void main(String[] args) {
    String test = "<logisticsEventsRequest><logisticsEvent><eventHeader><eventType>TMS_DISPATCH_INFO</eventType><eventTime>2017-04-07 12:33:46</eventTime><eventSource>BANMA-0001</eventSource><eventTarget>STORE02</eventTarget></eventHeader><eventBody><tradeDetail><tradeOrders><tradeOrder /></tradeOrders></tradeDetail><logisticsDetail><logisticsOrders><logisticsOrder><carrierCode>EMS</carrierCode><mailNo>9736686527099</mailNo><poNo>201703161451415625</poNo><occurTime>2017-04-06 12:00:00</occurTime><logisticsRemark>转快递公司配送</logisticsRemark></logisticsOrder></logisticsOrders></logisticsDetail></eventBody></logisticsEvent></logisticsEventsRequest>";
    // Each element becomes a JSON key named after its tag, and nested elements become nested
    // objects.
    JSONObject xmlJSONObj = XML.toJSONObject(test);
    // toString() without an indent argument prints compact, single-line JSON.
    System.out.println(xmlJSONObj.toString());
  }
}
