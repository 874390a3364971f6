/*
 * Rewrites each Flume event body from XML text into a JSON object, encoded as UTF-8. Regular
 * expressions pull out the first request block, event source and event type, and org.json converts
 * the block. The builder is the only way to get an instance, because the constructor is private.
 */
package com.jaltarix.flume;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.interceptor.Interceptor;
import org.json.JSONObject;
import org.json.XML;

public class ZebraInterceptor implements Interceptor {
  /**
   * The reluctant group stops at the first closing tag.
   */
  private Pattern body_pattern =
      Pattern.compile("<logisticsEventsRequest>(.*?)</logisticsEventsRequest>", Pattern.DOTALL);
  /**
   * Without DOTALL, neither this pattern nor the type pattern matches a value that spans a line
   * break, so its key is then left out.
   */
  private Pattern source_pattern = Pattern.compile("<eventSource>(.*?)</eventSource>");
  private Pattern type_pattern = Pattern.compile("<eventType>(.*?)</eventType>");

  private ZebraInterceptor() {
  }

  public void close() {
  }

  public void initialize() {
  }

  /**
   * Each key is added only when its tag is found, so a body with none of the tags becomes an
   * object holding only event_time.
   */
  public Event intercept(Event event) {
    String origBody = new String(event.getBody(), StandardCharsets.UTF_8);
    JSONObject obj = new JSONObject();
    Matcher body_matcher = this.body_pattern.matcher(origBody);
    // find stops at the first match, so any later request blocks in the same body are dropped.
    if (body_matcher.find()) {
      String bodyStr = body_matcher.group(1);
      // Only the inner content is converted, so the JSON is keyed by the child tag names and not
      // by the outer element.
      JSONObject xmlJSONObj = XML.toJSONObject(bodyStr);
      obj.put("body", xmlJSONObj);
      obj.put("raw", bodyStr);
    }
    Matcher source_matcher = this.source_pattern.matcher(origBody);
    if (source_matcher.find()) {
      obj.put("event_source", source_matcher.group(1));
    }
    Matcher type_matcher = this.type_pattern.matcher(origBody);
    if (type_matcher.find()) {
      obj.put("event_type", type_matcher.group(1));
    }
    // This is the interception time in epoch milliseconds, not eventTime from the XML.
    obj.put("event_time", System.currentTimeMillis());
    event.setBody(obj.toString().getBytes(StandardCharsets.UTF_8));
    return event;
  }

  /**
   * Events are changed in place, and the same list is returned.
   */
  public List<Event> intercept(List<Event> events) {
    for (Event event : events) {
      intercept(event);
    }
    return events;
  }

  public static class Builder implements Interceptor.Builder {
    public void configure(Context context) {
    }

    public Interceptor build() {
      // configure reads nothing from the context, so every instance uses the same fixed patterns.
      return new ZebraInterceptor();
    }
  }
}
