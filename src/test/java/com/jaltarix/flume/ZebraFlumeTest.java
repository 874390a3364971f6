/*
 * Runs the Zebra HTTP handler and interceptor end to end. Each test gets a fresh HTTPSource on a
 * free local port, and its ChannelProcessor applies the zebra interceptor before events reach one
 * MemoryChannel. Requests are posted as URL-encoded forms signed with digest, and events are read
 * back one per transaction with take, whose null result shows that the channel is empty. The
 * interceptor and the sample program are also checked directly.
 */
package com.jaltarix.flume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.TreeSet;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Transaction;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.source.http.HTTPSource;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ZebraFlumeTest {
  private static final String REMARK = "转快递公司配送";
  /**
   * The newline after eventHeader is kept deliberately, so the raw-field comparison proves
   * whitespace survives, and the remark sends non-ASCII text through the UTF-8 encoding.
   */
  private static final String REQUEST = "<logisticsEventsRequest><logisticsEvent><eventHeader>\n"
      + "<eventType>TMS_DISPATCH_INFO</eventType><eventSource>BANMA-0001</eventSource>"
      + "</eventHeader><eventBody><logisticsRemark>" + REMARK + "</logisticsRemark></eventBody>"
      + "</logisticsEvent></logisticsEventsRequest>";

  private MemoryChannel channel;
  private HTTPSource source;
  private int port;

  @Before
  public void start() throws Exception {
    channel = new MemoryChannel();
    Configurables.configure(channel, new Context());
    ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
    selector.setChannels(Collections.singletonList(channel));
    ChannelProcessor processor = new ChannelProcessor(selector);
    Context interceptors = new Context();
    interceptors.put("interceptors", "zebra");
    interceptors.put("interceptors.zebra.type", ZebraInterceptor.Builder.class.getName());
    processor.configure(interceptors);
    // Port 0 makes the OS pick a free port; the socket is closed again so the source can bind that
    // port itself.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Context settings = new Context();
    settings.put("bind", "127.0.0.1");
    settings.put("port", String.valueOf(port));
    settings.put("handler", ZebraHttpSourceHandler.class.getName());
    settings.put("handler.hashkey", "secret");
    source = new HTTPSource();
    source.setChannelProcessor(processor);
    Configurables.configure(source, settings);
    channel.start();
    source.start();
  }

  @After
  public void stop() {
    source.stop();
    channel.stop();
  }

  /**
   * Builds the same signature the handler is given through handler.hashkey: MD5 over the request
   * with the key appended, then Base64, so 16 digest bytes become a 24-character string ending in
   * ==.
   */
  private static String digest(String request) throws Exception {
    MessageDigest md = MessageDigest.getInstance("MD5");
    return Base64.getEncoder().encodeToString(
        md.digest((request + "secret").getBytes(StandardCharsets.UTF_8)));
  }

  private int post(String form) throws Exception {
    // partner_code rides in the query string on every post, including the loop's forms that leave
    // it out of the body.
    URL url = new URL("http://127.0.0.1:" + port + "/?partner_code=STORE02");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = connection.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    // getResponseCode returns 4xx codes without throwing, which lets the refusal test assert 400
    // directly.
    return connection.getResponseCode();
  }

  private static String form(String request, String digest) throws Exception {
    return "logistics_interface=" + URLEncoder.encode(request, "UTF-8")
        + "&data_digest=" + URLEncoder.encode(digest, "UTF-8") + "&partner_code=STORE02";
  }

  /**
   * MemoryChannel.take returns null when nothing is queued, so tests call this after the expected
   * events to prove nothing extra arrived.
   */
  private Event take() {
    Transaction transaction = channel.getTransaction();
    transaction.begin();
    Event event = channel.take();
    transaction.commit();
    transaction.close();
    return event;
  }

  @Test
  public void signedRequestBecomesOneJsonEvent() throws Exception {
    long before = System.currentTimeMillis();
    assertEquals(200, post(form(REQUEST, digest(REQUEST))));
    Event event = take();
    assertEquals("STORE02", event.getHeaders().get("partner_code"));
    JSONObject json = new JSONObject(new String(event.getBody(), StandardCharsets.UTF_8));
    // raw holds the request with its outer logisticsEventsRequest tags stripped, inner newline
    // included.
    assertEquals(REQUEST,
        "<logisticsEventsRequest>" + json.getString("raw") + "</logisticsEventsRequest>");
    assertEquals(REMARK, json.getJSONObject("body").getJSONObject("logisticsEvent")
        .getJSONObject("eventBody").getString("logisticsRemark"));
    assertEquals("BANMA-0001", json.getString("event_source"));
    assertEquals("TMS_DISPATCH_INFO", json.getString("event_type"));
    // event_time is in milliseconds and must be stamped no earlier than the moment before the
    // post.
    assertTrue(json.getLong("event_time") >= before);
    String signed = "data_digest=" + URLEncoder.encode(digest(REQUEST), "UTF-8");
    String request = "logistics_interface=" + URLEncoder.encode(REQUEST, "UTF-8");
    // Both parameter orders must be accepted even though neither body repeats partner_code.
    for (String order : new String[] {request + "&" + signed, signed + "&" + request}) {
      assertEquals(200, post(order));
      assertEquals("BANMA-0001", new JSONObject(
          new String(take().getBody(), StandardCharsets.UTF_8)).getString("event_source"));
    }
    assertNull(take());
  }

  @Test
  public void invalidRequestsAreRefusedAndLandNowhere() throws Exception {
    // The first post's digest covers the request plus a trailing space, so it cannot match; the
    // second has no data_digest; the third is validly signed but is not a logistics request. Each
    // must get 400 and leave the channel empty.
    assertEquals(400, post(form(REQUEST, digest(REQUEST + " "))));
    assertEquals(400, post("logistics_interface=" + URLEncoder.encode(REQUEST, "UTF-8")));
    assertEquals(400, post(form("<other/>", digest("<other/>"))));
    assertNull(take());
  }

  @Test
  public void interceptorSetsOnlyWhatMatches() {
    Event event = new ZebraInterceptor.Builder().build().intercept(
        EventBuilder.withBody("<eventSource>BANMA-0001</eventSource>", StandardCharsets.UTF_8));
    JSONObject json = new JSONObject(new String(event.getBody(), StandardCharsets.UTF_8));
    // A TreeSet sorts the keys so the check doesn't depend on JSONObject's key order; only a field
    // found in the body, plus event_time, may appear.
    assertEquals("[event_source, event_time]", new TreeSet<>(json.keySet()).toString());
  }

  @Test
  public void sampleProgramPrintsItsRequestAsJson() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Output is captured as UTF-8 so the non-ASCII remark compares intact; the finally block
    // restores System.out even if main throws.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      // Fully qualified because the imported org.junit.Test annotation already uses the simple
      // name Test.
      com.jaltarix.flume.Test.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String json = printed.toString("UTF-8");
    assertEquals("BANMA-0001", new JSONObject(json).getJSONObject("logisticsEventsRequest")
        .getJSONObject("logisticsEvent").getJSONObject("eventHeader").getString("eventSource"));
    assertTrue(json.contains("\"logisticsRemark\":\"" + REMARK + "\""));
  }
}
