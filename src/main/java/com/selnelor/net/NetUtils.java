/*
 * Wraps Apache HttpClient GET, PUT and POST calls that return the response body as text, and adds
 * helpers for reading values out of XML replies and decoding raw bytes from a stream. Most request
 * methods build a new DefaultHttpClient for each call, offer credentials when a user name is
 * given, set timeouts, then read the body line by line. The GET and PUT helpers run inside
 * AccessController.doPrivileged, turn failures into a null result, and also leave their output in
 * static fields of MultiView such as tempSession and the save-log fields. The audio-encode pair
 * shares one static client and request, so the setup method must run before the single-argument
 * POST. The XML helpers parse a string with getXml and then take the text of the first element
 * with a given tag.
 */
package com.selnelor.net;

import com.selnelor.view.MultiView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NetUtils {
    private static final String TAG = "NetUtils";
    /**
     * In milliseconds; used as both the connection timeout and the socket read timeout.
     */
    private static final int TIMEOUT=30000; //30 seconds

    /**
     * The client and request shared by the audio-encode POSTs. executeAudioEncodeStreamSocket sets
     * them and executeHttpPost(String) reuses them, so every setup call replaces what the previous
     * one made.
     */
    private static HttpClient audioEncodeClient = null;
    private static HttpPost audioEncodeRequest = null;

    /**
     * Sends a GET and returns the raw response without reading it, so the caller owns the entity
     * and must consume it. URI syntax and I/O errors propagate as exceptions here instead of
     * turning into null.
     */
    public static HttpResponse executeDynaHttpGet (String target, String _user, String _pass) throws Exception {
        HttpClient client = new DefaultHttpClient();

        // When a user name is given, the credentials are offered for any host and port, because
        // the AuthScope has a null host and port -1. Without one the request goes out with no
        // credentials.
        if(_user != null && _user != "" ){
            ((AbstractHttpClient) client).getCredentialsProvider().setCredentials(
                    new AuthScope(null, -1),
                    new UsernamePasswordCredentials(_user, _pass));
        }
        // Both connecting and each socket read are capped at TIMEOUT, 30 seconds.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), NetUtils.TIMEOUT);
        HttpConnectionParams.setSoTimeout(client.getParams(), NetUtils.TIMEOUT);
        HttpGet  request = new HttpGet ();
        request.setURI (new URI(target));
        return client.execute (request);

    }
    /**
     * The result is the PrivilegedAction's return value, so concurrent calls each get their own;
     * it is also left in MultiView.tempSession. Null when the request fails or is not answered
     * with 200.
     */
    public static String executeHttpGet (final String target, final String _user, final String _pass) throws Exception {

        String result = null;
        try{
        // doPrivileged runs the request with this class's own permissions instead of those of
        // every caller on the stack. Whatever the action's run method returns becomes result.
        result = (String) java.security.AccessController.doPrivileged(
                new java.security.PrivilegedAction() {
                   public Object run() {
                    System.out.println("NetUtilsexecuteHttpGetexecuteHttpGet 212123232323343 target = " + target);

                    // Cleared first, so a bad URI, a failed request or a non-200 status never
                    // leaves an earlier body in tempSession.
                    MultiView.tempSession = null;

                    BufferedReader in = null;
                    HttpClient client = new DefaultHttpClient();

                    if(_user != null && _user != "" ){
                        ((AbstractHttpClient) client).getCredentialsProvider().setCredentials(
                                new AuthScope(null, -1),
                                new UsernamePasswordCredentials(_user, _pass));
                    }

                    // Any target containing export_log gets 300000 ms, five minutes, for
                    // connecting and for reads. That is ten times the 30 seconds every other GET
                    // gets.
                    if( target.indexOf("export_log") != -1 )
                    {
                        HttpConnectionParams.setConnectionTimeout(client.getParams(), 300000);
                        HttpConnectionParams.setSoTimeout(client.getParams(), 300000);
                    }
                    else
                    {
                        HttpConnectionParams.setConnectionTimeout(client.getParams(), NetUtils.TIMEOUT);
                        HttpConnectionParams.setSoTimeout(client.getParams(), NetUtils.TIMEOUT);
                    }
                    HttpGet  request = new HttpGet ();
                    try{
                        // A malformed target ends the call with null before any connection is
                        // attempted.
                        request.setURI (new URI(target));
                    }catch (URISyntaxException e){
                        e.printStackTrace();
                        return null;
                    }

                    HttpResponse response = null;
                    try {
                        // Protocol and I/O failures are only printed. response stays null, and the
                        // check below returns null.
                        response = client.execute(request);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (response == null) {
                        return null;
                    }
                    int statuscode = response.getStatusLine().getStatusCode();
                    System.out.println("NetUtilsexecuteHttpGetexecuteHttpGet statuscode = " + statuscode);

                    // Only status 200 counts as success. Every other code, other 2xx codes
                    // included, goes to the else branch and returns null.
                    if (statuscode == 200){
                        try {
                            in = new BufferedReader (new InputStreamReader(response.getEntity().getContent()));
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        System.out.println("NetUtilsexecuteHttpGetexecuteHttpGet111111111111111111 ");
                        StringBuffer sb = new StringBuffer("");
                        String line = "";
                        String NL = System.getProperty("line.separator");
                        try {
                            // Each line gets the platform line separator appended, so line endings
                            // are normalised and a non-empty body always ends with one. For
                            // example, where the separator is \n, the body "ok\r\nyes" becomes
                            // "ok\nyes\n".
                            while ((line = in.readLine()) != null) {
                                sb.append(line + NL);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        System.out.println("NetUtilsexecuteHttpGetexecuteHttpGet2222222222222222 ");

                        try {
                            // Closing the reader closes the entity's content stream.
                            // consumeContent below then releases whatever the entity still holds.
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        System.out.println("NetUtilsexecuteHttpGetexecuteHttpGet33333333333333333 ");
                        if(response.getEntity() !=null)
                        {
                            try {
                                response.getEntity().consumeContent();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        System.out.println("NetUtilsexecuteHttpGetexecuteHttpGet44444444444444444 ");
                        String  output = sb.toString();
                        // A log export carries its file name in the Content-Disposition header
                        if( target.indexOf("export_log") != -1 )
                        {
                            Header[] headers = response.getHeaders("Content-Disposition");

                            for(int i = 0; i <headers.length; i++)
                                System.out.println("headers[" + i + "] = " + headers[i]);

                            // Only the first Content-Disposition header is parsed; without one the
                            // file name stays as it was.
                            HeaderElement[] helelms = headers.length > 0 ? headers[0].getElements() : new HeaderElement[0];


                            // For a header such as attachment; filename="x.log", the element is
                            // named attachment and its filename parameter, x.log, is stored in
                            // MultiView.saveLogFileName. Elements with any other name are skipped.
                            // If there are several attachment elements, the last one with a
                            // filename wins.
                            for(int i = 0; i <helelms.length; i++) {
                                HeaderElement helem = helelms[i];
                                System.out.println("helem[" + i + "] = " + helem.getName());
                                if(helem.getName().equalsIgnoreCase("attachment")){
                                    NameValuePair nmv = helem.getParameterByName("filename");

                                    if(nmv != null) {
                                        System.out.println("nmv.getValue() = " + nmv.getValue());
                                        MultiView.saveLogFileName = nmv.getValue();
                                        System.out.println(nmv.getValue());
                                    }
                                }
                            }

                            // The body and the success flag are set even when no file name was
                            // found, so saveLogFileName may still hold a value from an earlier
                            // export.
                            MultiView.saveLogString = output;
                            MultiView.isSaveLogSuccess = true;
                        }

                        System.out.println("NetUtils  sb  = " + sb);
                        System.out.println("NetUtils  output  = " + output);

                        // The same text is returned and stored in tempSession.
                        MultiView.tempSession = output;
                        return  output;
                    }
                    else{
                        System.out.println("NetUtils  statuscode = " + statuscode);
                        MultiView.tempSession = null;
                        return null;
                    }

                   }
                });

        }
        catch(UnsatisfiedLinkError e)
        {
            // Only an UnsatisfiedLinkError thrown inside the action is caught here; result then
            // stays null. Other errors are not caught.
            System.out.println("load GG");
        }

        System.out.println("NetUtils sasasasasasasasasasasasaas");
        return  result;
    }



    /**
     * Sends the same request and reads the response the same way as the three-argument version,
     * including the export_log timeouts and file-name handling. It returns null on a bad URI, a
     * failed request or a non-200 status, and the body otherwise.
     */
    public static String executeHttpGet (final String target, final String _user, final String _pass, final String _session) throws Exception {

        String result = null;
        try{
        result = (String) java.security.AccessController.doPrivileged(
                new java.security.PrivilegedAction() {
                   public Object run() {
                    System.out.println("NetUtilsexecuteHttpGetexecuteHttpGet");

                    // Reset at the start, which is why the non-200 branch below can return null
                    // without clearing tempSession again.
                    MultiView.tempSession = null;

                    BufferedReader in = null;
                    HttpClient client = new DefaultHttpClient();

                    if(_user != null && _user != "" ){
                        ((AbstractHttpClient) client).getCredentialsProvider().setCredentials(
                                new AuthScope(null, -1),
                                new UsernamePasswordCredentials(_user, _pass));
                    }

                    // Same five-minute timeout for log exports as in the three-argument version;
                    // every other target gets 30 seconds.
                    if( target.indexOf("export_log") != -1 )
                    {
                        HttpConnectionParams.setConnectionTimeout(client.getParams(), 300000);
                        HttpConnectionParams.setSoTimeout(client.getParams(), 300000);
                    }
                    else
                    {
                        HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
                        HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
                    }
                    HttpGet  request = new HttpGet ();
                    try{
                        request.setURI (new URI(target));
                    }catch (URISyntaxException e){
                        e.printStackTrace();
                        return null;
                    }

                    HttpResponse response = null;
                    try {
                        // A failed execute is only printed and yields null through the check that
                        // follows.
                        response = client.execute(request);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (response == null) {
                        return null;
                    }
                    int statuscode = response.getStatusLine().getStatusCode();
                    System.out.println("NetUtilsexecuteHttpGetexecuteHttpGet statuscode = " + statuscode);

                    if (statuscode == 200){
                        try {
                            in = new BufferedReader (new InputStreamReader(response.getEntity().getContent()));
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        System.out.println("NetUtilsexecuteHttpGetexecuteHttpGet111111111111111111 ");
                        StringBuffer sb = new StringBuffer("");
                        String line = "";
                        String NL = System.getProperty("line.separator");
                        try {
                            // Appends a line separator to each line, as in the other GET, so
                            // "a\r\nb" comes back as "a" and "b" each followed by the separator.
                            while ((line = in.readLine()) != null) {
                                sb.append(line + NL);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        System.out.println("NetUtilsexecuteHttpGetexecuteHttpGet2222222222222222 ");

                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        System.out.println("NetUtilsexecuteHttpGetexecuteHttpGet33333333333333333 ");
                        if(response.getEntity() !=null)
                        {
                            try {
                                response.getEntity().consumeContent();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        System.out.println("NetUtilsexecuteHttpGetexecuteHttpGet44444444444444444 ");
                        String  output = sb.toString();
                        // A log export carries its file name in the Content-Disposition header
                        if( target.indexOf("export_log") != -1 )
                        {
                            Header[] headers = response.getHeaders("Content-Disposition");

                            for(int i = 0; i <headers.length; i++)
                                System.out.println("headers[" + i + "] = " + headers[i]);

                            // Looks at the first Content-Disposition header only. If there is
                            // none, the array is empty, the loop does nothing, and saveLogFileName
                            // keeps its previous value.
                            HeaderElement[] helelms = headers.length > 0 ? headers[0].getElements() : new HeaderElement[0];


                            for(int i = 0; i <helelms.length; i++) {
                                HeaderElement helem = helelms[i];
                                System.out.println("helem[" + i + "] = " + helem.getName());
                                if(helem.getName().equalsIgnoreCase("attachment")){
                                    NameValuePair nmv = helem.getParameterByName("filename");

                                    if(nmv != null) {
                                        System.out.println("nmv.getValue() = " + nmv.getValue());
                                        MultiView.saveLogFileName = nmv.getValue();
                                        System.out.println(nmv.getValue());
                                    }
                                }
                            }

                            MultiView.saveLogString = output;
                            MultiView.isSaveLogSuccess = true;
                        }

                        System.out.println("NetUtils  sb  = " + sb);
                        System.out.println("NetUtils  output  = " + output);

                        // On success the body goes both to the caller and to tempSession.
                        MultiView.tempSession = output;
                        return  output;
                    }
                    else{
                        System.out.println("NetUtils  statuscode = " + statuscode);
                        return null;
                    }

                   }
                });

        }
        catch(UnsatisfiedLinkError e)
        {
            // result is still null when this error is caught, so null is returned.
            System.out.println("load GG");
        }

        System.out.println("NetUtils result = " +  result);
        return  result;
    }

    /**
     * Reads MultiView.username and MultiView.password at the moment of the call, so later changes
     * to them affect only later requests.
     */
    public static String executeHttpGet (String target) throws Exception {
        return executeHttpGet(target, MultiView.username, MultiView.password);
    }

    /**
     * Sends putString as a text/xml PUT and returns the body whatever the status code, or null
     * when the request fails. The result is also left in MultiView.tempSession.
     */
    public static String executeHttpPut (final String target, final String putString, final String _user, final String _pass) throws Exception {
        String result = null;
        try{
        result = (String) java.security.AccessController.doPrivileged(
                new java.security.PrivilegedAction() {
                   public Object run() {

                    // Cleared first, so every failure path that returns null also leaves
                    // tempSession null.
                    MultiView.tempSession = null;
                    BufferedReader in = null;

                    HttpClient client = new DefaultHttpClient();


                    if(_user != null && _user != "" ){
                        ((AbstractHttpClient) client).getCredentialsProvider().setCredentials(
                                new AuthScope(null, -1),
                                new UsernamePasswordCredentials(_user, _pass));
                    }


                    // PUT always uses the 30-second timeouts; it has no export_log case.
                    HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
                    HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);

                    HttpPut  request = new HttpPut ();
                    try{
                        request.setURI (new URI(target));
                    }catch (URISyntaxException e){
                        e.printStackTrace();
                        return null;
                    }

                    StringEntity strEntity = null;
                    try {
                        // The XML string becomes the request body. setContentType then labels it
                        // text/xml in place of StringEntity's default text/plain.
                        strEntity = new StringEntity(putString);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    strEntity.setContentType("text/xml");
                    request.setEntity(strEntity);

                    HttpResponse response = null;
                    try {
                        // Protocol and I/O errors are printed and leave response null, which the
                        // next check turns into a null result.
                        response = client.execute(request);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (response == null) {
                        return null;
                    }
                    // Unlike the GET helpers, the body is read whatever the status code, so a
                    // server error page comes back as the result.
                    try {
                        in = new BufferedReader (new InputStreamReader(response.getEntity().getContent()));
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    String NL = System.getProperty("line.separator");
                    try {
                        while ((line = in.readLine()) != null) {
                            // Each line is followed by the platform separator, so CRLF bodies come
                            // back with the local line ending.
                            sb.append(line + NL);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(response.getEntity() !=null)
                    {
                        try {
                            response.getEntity().consumeContent();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // The body read above is returned and also left in tempSession.
                    String  output = sb.toString();

                    MultiView.tempSession = output;
                    return  output;
                   }
                });

        }
        catch(UnsatisfiedLinkError e)
        {
            // Only UnsatisfiedLinkError is caught; result stays null in that case.
            System.out.println("load GG");
        }

        return  result;

    }

    /**
     * Only prepares the shared client and POST request; nothing is sent until
     * executeHttpPost(String) is called. No timeouts are set on this client.
     */
    public static void executeAudioEncodeStreamSocket (final  String target, String _user, String _pass) throws Exception {
        audioEncodeClient = new DefaultHttpClient();
        if(_user != null && _user != "" ){
            ((AbstractHttpClient) audioEncodeClient).getCredentialsProvider().setCredentials(
                    new AuthScope(null, -1),
                    new UsernamePasswordCredentials(_user, _pass));
        }

        // A bad target throws URISyntaxException here. audioEncodeClient has already been replaced
        // at that point, but audioEncodeRequest has not.
        audioEncodeRequest = new HttpPost ();
        audioEncodeRequest.setURI (new URI(target));
    }

    /**
     * Sends postString as form-encoded data through the shared request and returns nothing to the
     * caller. executeAudioEncodeStreamSocket must have run first, or the static fields are null
     * and this throws NullPointerException.
     */
    public static void executeHttpPost (String postString) throws Exception {
        StringEntity  strEntity =  new StringEntity(postString);
        strEntity.setContentType("application/x-www-form-urlencoded");
        audioEncodeRequest.setEntity(strEntity);
        audioEncodeClient.execute (audioEncodeRequest);

    }

    /**
     * A standalone form POST with its own client. Unlike the GET and PUT helpers, it lets every
     * URI, encoding and I/O exception reach the caller, and it returns the body for any status
     * code.
     */
    public static String executeHttpPost (String target, String postString, String _user, String _pass) throws Exception {
        BufferedReader in = null;
        HttpClient client = new DefaultHttpClient();
        if(_user != null && _user != "" ){
            ((AbstractHttpClient) client).getCredentialsProvider().setCredentials(
                    new AuthScope(null, -1),
                    new UsernamePasswordCredentials(_user, _pass));
        }

        HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
        HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
        HttpPost request = new HttpPost();
        request.setURI (new URI(target));

        StringEntity  strEntity =  new StringEntity(postString);
        strEntity.setContentType("application/x-www-form-urlencoded");
        request.setEntity(strEntity);
        System.out.println("NetUtils  request.getMethod()  = " + request.getMethod());
        // Each call uses a new client, so no connection or cookie state carries over between
        // calls.
        HttpResponse response = client.execute(request);

        in = new BufferedReader (new InputStreamReader(response.getEntity().getContent()));

        StringBuffer sb = new StringBuffer("");
        String line = "";
        String NL = System.getProperty("line.separator");

        // Reads line by line and appends the platform separator after each line, just as the GET
        // helpers do.
        while ((line = in.readLine()) != null) {
            sb.append(line + NL);
        }
        in.close();

        // Releases anything the entity still holds after the reader was closed.
        if(response.getEntity() !=null)
        {
            response.getEntity().consumeContent();
        }

        String  output = sb.toString();

        System.out.println("NetUtils  sb  = " + sb);
        System.out.println("NetUtils  output  = " + output);


        return  output;
    }

    //XML Functions
    public static Document getXml(String xlmInput) {

        // Parses an XML string into a DOM Document. It returns null when no builder can be made or
        // the input does not parse.
        Document doc=null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // External general and parameter entities are turned off, and entity references are
            // left unexpanded. If the parser does not support a feature, the error is printed and
            // setup continues.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        dbf.setExpandEntityReferences(false);

        try {  // xlmInput is a String containing the XML
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xlmInput));

            // A null xlmInput or malformed XML throws here; the catch prints the error and returns
            // null.
            doc = db.parse(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return doc;
    }

    /**
     * Returns the value of the first child node of the first element named item. That value is the
     * element's text when the element begins with text: for <port>8080</port> and item "port" it
     * returns "8080".
     */
    public static String getSingleStringValueFromXML(String item, Document _doc){
        NodeList elmntLst = _doc.getElementsByTagName(item);
        // getElementsByTagName returns an empty list, not null, for a missing tag.
        if(elmntLst == null || elmntLst.getLength() == 0){
            System.out.println("NetUtils elmntLst = " + elmntLst);
            return null;
        }

        // Only the first match is used; later elements with the same tag are ignored.
        Element fstElmnt = (Element) elmntLst.item(0);
        NodeList fstNm = fstElmnt.getChildNodes();


        try{
            // An empty element has no item(0), so this throws NullPointerException and the catch
            // turns it into null. If the first child is an element rather than text, its node
            // value, null, is returned.
            return fstNm.item(0).getNodeValue();
        }catch(Exception e){
            System.out.println("Exception");
            return null;
        }
    }

    /**
     * Same lookup as the string version, but the text is parsed as a long; -1 for a missing tag.
     * A tag without text or with non-numeric text throws.
     */
    public static long getSingleValueFromXML(String item, Document _doc){
        // A missing tag gives -1, which a caller cannot tell apart from a stored -1.
        NodeList elmntLst = _doc.getElementsByTagName(item);
        if(elmntLst == null || elmntLst.getLength() == 0){
            return -1;
        }

        Element fstElmnt = (Element) elmntLst.item(0);

        NodeList fstNm = fstElmnt.getChildNodes();


        // Example: <size>1024</size> gives 1024. <size/> throws NullPointerException and
        // <size>abc</size> throws NumberFormatException; neither is caught here.
        return Long.parseLong(fstNm.item(0).getNodeValue());
    }

    /**
     * Parses and looks up in one step. If xlmInput does not parse, getXml returns null and the
     * lookup throws NullPointerException.
     */
    public static long getXmlValue(String item, String xlmInput){
        return getSingleValueFromXML(item, getXml(xlmInput));
    }

    /**
     * Same path as getXmlValue but returns the text. A parse failure gives null from getXml, and
     * the lookup then throws NullPointerException.
     */
    public static String getXmlStringValue(String item, String xlmInput){
        return getSingleStringValueFromXML(item, getXml(xlmInput));
    }

    /**
     * The four-byte forms read b[offset] to b[offset+3] and the two-byte form reads b[offset] and
     * b[offset+1]. b must hold that many bytes past offset, or ArrayIndexOutOfBoundsException is
     * thrown.
     */
    static int longBytes2int(byte[] b, int offset){
        return bytes2int(b, 4, offset);
    }
    static int shortBytes2int(byte[] b,int offset){
        return bytes2int(b, 2, offset);
    }
    static int bytes2int(byte[] b){
        return bytes2int(b, 4, 0);
    }
    static int bytes2int(byte[] b, int offset){
        return bytes2int(b, 4, offset);
    }

    // Big-endian conversion of byteSize bytes starting at offset
    static int bytes2int(byte[] b, int byteSize, int offset){
        int value = 0;

        // With byteSize 4 and bytes 01 02 03 04, the shifts are 24, 16, 8 and 0, giving 0x01020304
        // = 16909060. With byteSize 2 and bytes 12 34, the result is 0x1234 = 4660. Masking with
        // 0xFF stops a negative byte from spreading ones; a four-byte value whose first byte is
        // 0x80 or more comes out negative.
        for(int i = 0; i<byteSize;i++){
            int shift = (byteSize -1 -i)*8;
            value += (b[i+offset]&0xFF)<<shift;
        }

        return value;
    }
    // Reads nsize bytes into buffer at offset; marks the buffer with "!!!" if the stream has ended
    public static void readNByte(byte[] buffer, int offset, int nsize, BufferedInputStream from) {

        int nTempRecv = 0 ;
        int nRecvSize = 0 ;
        int nRecv = 0 ;
        int size = nsize;
        try {
            from.available();
            // The first read may return fewer bytes than requested. The loop keeps reading into
            // the rest of the range, waiting 10 ms before each further read, until nsize bytes
            // have arrived. With nsize 0, read returns 0 and nothing changes.
            if((nRecv = from.read(buffer,offset,size)) != -1)
            {
                nTempRecv += nRecv;
                while(nTempRecv < size )
                {
                    Thread.sleep(10);
                    nRecvSize = size - nTempRecv;
                    if((nRecv = from.read(buffer,offset + nTempRecv,nRecvSize)) != -1)
                        nTempRecv += nRecv;
                    else
                        break; // the stream ended partway through
                    if(nTempRecv == size)
                        return;
                }
            }
            // nRecv is -1 only when the stream ended, either on the first read or partway through.
            // The first three bytes of buffer, at index 0 rather than at offset, are then
            // overwritten with '!', so buffer must hold at least three bytes. Bytes already read
            // elsewhere stay in place.
            if(nRecv == -1)
            {
                buffer[0]='!';
                buffer[1]='!';
                buffer[2]='!';
                return;
            }
        } catch (IOException e) {
            // On an I/O error or an interruption, the error is only printed. The buffer keeps
            // whatever bytes arrived and gets no end marker.
            e.printStackTrace();
            System.out.println("NetUtils  IOException ");
        } catch (InterruptedException e) {
            e.printStackTrace();
            System.out.println("NetUtils  InterruptedException ");
        }
        return;
    }

    /**
     * Decodes StrBuf as UTF-16 little-endian and keeps only the text before the first NUL
     * character. For example, bytes 41 00 42 00 00 00 43 00 give "AB". Without a NUL the whole
     * decoded string is returned, and an empty array gives "".
     */
    static String getTitleString(byte[] StrBuf){

        String tempString = null;

        try {
            // UTF-16LE is a charset every Java platform must support, so the catch below is not
            // expected to run.
            tempString = new String(StrBuf ,"UTF-16LE");
            int zeroPosition = tempString.indexOf("\0");
            if(zeroPosition > -1) tempString = tempString.substring(0, zeroPosition);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return tempString;
    }

    /**
     * Decodes the same way as getTitleString: UTF-16LE, cut at the first NUL character.
     */
    static String getUTF16TitleString(byte[] StrBuf){

        String tempString = null;

        try {
            tempString = new String(StrBuf ,"UTF-16LE");
            int zeroPosition = tempString.indexOf("\0");
            if(zeroPosition > -1) tempString = tempString.substring(0, zeroPosition);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return tempString;
    }

    /**
     * Sleeps 100 ms and returns true. If interrupted, it sets the thread's interrupt flag again so
     * callers can still see it, and returns false.
     */
    static boolean pauseBySleep(long time){
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Recover from the interruption
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

}
