/*
 * Sends ranking requests over HTTP on a background thread and reports each outcome back to a
 * MahjongScreen. Each public request method stores its parameters and an action code in fields,
 * sets the static busy flag and starts a thread on this object. That thread's run builds a query
 * string, and request opens the connection, reads the body and parses it through ConfigParser into
 * a Hashtable whose STATUS value decides the outcome. Failures go through fail, which records a
 * negative errorCode and throws, so the catch in run hands that code to the listener. abort sets a
 * static flag that the worker polls between steps, and isTimedOut measures elapsed time from
 * startTime.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RankClient implements Runnable
{
    private MahjongScreen listener;
    /**
     * Static, so only one request runs at a time across instances. Each request method checks and
     * sets it, and the success, failure and abort paths in run and request clear it.
     */
    public static boolean busy = false;
    public HttpConnection connection = null;
    /**
     * gameIds holds up to 16 ids parsed from the constructor list, and each request method picks
     * gameId from it by board index. action selects the branch in run: 1 register, 2 login, 3 rank
     * range, 4 save rank, 5 rank vicinity.
     */
    private int gameId = 1050, gameIds[] = new int[16], action = -1;
    public String nickname = "", password = "", status = null;
    public int userId = 0;
    public long rank = 0L;
    /**
     * Polled between the steps of run, request, openConnection and readResponse, and reset to
     * false at the start of each run.
     */
    public static boolean aborted = false;
    /**
     * A value of zero or below makes isTimedOut report false.
     */
    private long startTime = -1L;
    private String baseUrl;
    /**
     * The negative code that fail sets and that failing branches pass to the listener. It is reset
     * to -1 at the start of each run, so an exception not raised through fail reports -1.
     */
    private byte errorCode = -1;
    
    /**
     * Splits the comma-separated list into integers. Example "10,20,3": the commas at 2 and 5 cut
     * "10" and "20", and reaching the last index takes substring(6,7) = "3", giving gameIds
     * {10,20,3,0,...}. More than 16 entries throws ArrayIndexOutOfBoundsException, and a
     * non-numeric entry throws NumberFormatException.
     */
    public RankClient(String baseUrl, String list, MahjongScreen listener)
    {
        this.baseUrl = baseUrl;
        int end = 0, cur = 0;
        String str = null;
        
        for (int i = 0; i < list.length(); i++)
            if (list.charAt(i) == ',' || i == list.length()-1)
            {
                str = list.substring(end,i==list.length()-1?i+1:i);
                gameIds[cur] = Integer.parseInt(str);
                end = i+1;
                cur++;
            }
        
        this.listener = listener;
    }
	
    /**
     * The worker gives up at its next check of the flag. Clearing startTime makes isTimedOut
     * report false, and the listener's online state is released at once rather than waiting for
     * the thread.
     */
    public final void abort()
    {
        aborted = true;
        startTime = -1L;
        listener.releaseOnline();
    }
    
    /**
     * Each branch builds key=value pairs joined by &, sends them through request and maps known
     * STATUS strings to distinct negative codes with fail. On success it clears busy before
     * calling the matching listener callback, and its finally block calls releaseOnline even on
     * early returns.
     */
    public final void run()
    {
        StringBuffer buffer;
        Hashtable values = null;
        
        aborted = false;
        int id = -1;
        errorCode = -1;
        
        switch (action)
        {
            case 1: case 2:
                try
                {
                    buffer = new StringBuffer();
                    buffer.append("Action").append("=");
                    if (action == 1) buffer.append("RegisterUser");
                    else buffer.append("LoginUser");
                    buffer.append("&");
                    buffer.append("Nickname").append("=").append(encode(nickname)).append("&");
                    buffer.append("Password").append("=").append(encode(password));
                    
                    if ((values = request(buffer)) == null)
                        return;
                    // Any STATUS other than OK throws here. The catch below then reports the
                    // recorded code, for example NicknameAlreadyExists gives -3.
                    if ("UnknownGameId".equals(status)) fail((byte)-7);
                    else if ("NicknameAlreadyExists".equals(status)) fail((byte)-3);
                    else if ("InvalidLogin".equals(status)) fail((byte)-4);
                    else if ("InvalidPassword".equals(status)) fail((byte)-5);
                    else if (!"OK".equals(status)) fail((byte)-1);
                    if (aborted){ busy = false; return; }
                    
                    status = (String)values.get("UserID");
                    // A UserID that does not parse as an integer is reported as -104.
                    try{ id = Integer.parseInt(status); }
                    catch(NumberFormatException ex){fail((byte)-104); }
                    busy = false;
                    
                    if (action == 1) listener.onRegistered(id,nickname,password);
                    else listener.onLoggedIn(id,nickname,password);
                }
                catch (Exception ex)
                {
                    busy = false;
                    if (action == 1) listener.onRegistered(errorCode,nickname,password);
                    else listener.onLoggedIn(errorCode,nickname,password);
                }
                finally{ values = null; this.status = null; listener.releaseOnline(); }
                break;
            
            case 4:
                try
                {
                    buffer = new StringBuffer();
                    buffer.append("Action").append("=").append("SaveUserRank").append("&");
                    buffer.append("GameId").append("=").append(gameId).append("&");
                    buffer.append("UserID").append("=").append(this.userId).append("&");
                    buffer.append("Rank").append("=").append(this.rank).append("&");
                    buffer.append("CustomData").append("=");

                    if ((values = request(buffer)) == null){ busy = false; return; }
                    if ("UnknownGameId".equals(status)) fail((byte)-7);
                    else if ("UnknownUserId".equals(status)) fail((byte)-6);
                    else if (!"OK".equals(status)) fail((byte)-1);

                    busy = false;
                    listener.onUploadDone(0);
                }
                catch (Exception ex){ busy = false; listener.onUploadDone(errorCode); }
                finally{ values = null; this.status = null; listener.releaseOnline(); }
                break;
            
            case 3:
                try
                {
                    buffer = new StringBuffer();
                    buffer.append("Action").append("=").append("GetRankRange").append("&");
                    buffer.append("GameId").append("=").append(gameId).append("&");
                    // The range is requested from position 0, and Club is sent with an empty
                    // value.
                    buffer.append("RangeStart").append("=0").append("&");
                    buffer.append("Club").append("=");
                    
                    if ((values = request(buffer)) == null){ busy = false; return; }
                    if ("UnknownGameId".equals(status)) fail((byte)-7);
                    else if (!"OK".equals(status)) fail((byte)-1);
                    if (aborted){ busy = false; return; }
                    
                    // The parsed entries come back sorted by value, highest first.
                    KeyValue[] results = parseRanks(values);
                    busy = false;
                    listener.onScoresLoaded(0,results);
                }
                catch (Exception ex){ busy = false; listener.onScoresLoaded(errorCode,null); }
                finally{ values = null; this.status = null; listener.releaseOnline(); }
                break;
                
            case 5:
                try
                {
                    buffer = new StringBuffer();
                    buffer.append("Action").append("=").append("GetRankVicinity").append("&");
                    buffer.append("GameId").append("=").append(gameId).append("&");
                    buffer.append("UserID").append("=").append(this.userId).append("&");
                    buffer.append("Club").append("=");

                    if ((values = request(buffer)) == null){ busy = false; return; }
                    if ("UnknownGameId".equals(status)) fail((byte)-7);
                    else if ("RankNotExists".equals(status))fail((byte)-8);
                    else if (!"OK".equals(status)) fail((byte)-1);
                    if (aborted){ busy = false; return; }
                    
                    // First must parse as an integer, or the branch reports -104. On success it is
                    // passed to the listener alongside the sorted entries.
                    status = (String)values.get("First");
                    int first = -1;
                    try{first = Integer.parseInt(status);}
                    catch(NumberFormatException ex){ fail((byte)-104); }
                    if (aborted){ busy = false; return; }
                    
                    KeyValue[] results = parseRanks(values);
                    if (aborted){ busy = false; return; }
                    busy = false;
                    listener.onScoresLoadedRanked(0,results,first);
                }
                catch (Exception ex){ busy = false; listener.onScoresLoadedRanked(errorCode,null,-1); }
                finally{ values = null; this.status = null; listener.releaseOnline(); }
                break;
                
            default:
                this.status = null;
                listener.releaseOnline();
                break;
        }
    }
    
    // Percent-encodes a query parameter value as UTF-8
    private static String encode(String value)
    {
        // A null value is returned as null.
        if (value == null) return null;
        byte[] bytes;
        try{ bytes = value.getBytes("UTF-8"); }
        catch(UnsupportedEncodingException ex){ bytes = value.getBytes(); }
        
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking to 0..255 turns the negative Java bytes of multi-byte characters into their
            // unsigned values. Example: "é" is C3 A9 in UTF-8 and becomes %C3%A9, and a space (32)
            // becomes %20.
            int c = bytes[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') out.append((char)c);
            else
            {
                out.append('%');
                // Pads values below 16 to two hex digits, so a newline (10) becomes %0A.
                if (c < 16) out.append('0');
                out.append(Integer.toHexString(c).toUpperCase());
            }
        }
        return out.toString();
    }
    
    /**
     * Opens, reads and parses in that order, checking aborted after each step. On abort it clears
     * busy and returns null, and run then returns without calling the listener. status is set from
     * the STATUS key for run to compare.
     */
    private Hashtable request(StringBuffer buffer) throws Exception
    {
        connection = openConnection(buffer.toString());
        if (aborted){ busy = false; if (connection != null) connection.close(); return null; }
        byte[] response = readResponse(connection);
        if (aborted){ busy = false; return null; }
        Hashtable values = ConfigParser.parse(response,"UTF-8");
        if (aborted){ busy = false; return null; }
        status = (String)values.get("STATUS");
        if (aborted){ busy = false; return null; }
        return values;
    }
    
    /**
     * Throws a plain Exception so control jumps to the catch in run. When called inside
     * openConnection or readResponse, the throw propagates out to run.
     */
    private void fail(byte id) throws Exception
    {
        this.errorCode = id;
        throw new Exception();
    }
    
    /**
     * Ignored while another request is busy. The fields are written before the thread starts
     * because run reads them on that thread.
     */
    public final void register(String nickname, String password)
    {
        if (busy) return;
        busy = true;
        this.nickname = nickname;
        this.password = password;
        action = 1;
        new Thread(this).start();
        startTime = System.currentTimeMillis();
    }
    
    public final void login(String nickname, String password)
    {
        if (busy) return;
        busy = true;
        this.nickname = nickname;
        this.password = password;
        action = 2;
        new Thread(this).start();
        startTime = System.currentTimeMillis();
    }
    
    /**
     * board indexes gameIds, so it must be below 16. Slots that the constructor list did not fill
     * hold 0.
     */
    public final void saveRank(int userId, long rank, int board)
    {
        if (busy) return;
        busy = true;
        this.userId = userId;
        this.rank = rank;
        this.gameId = gameIds[board];
        action = 4;
        new Thread(this).start();
        startTime = System.currentTimeMillis();
    }
    
    public final void fetchRankRange(int board)
    {
        if (busy) return;
        busy = true;
        this.gameId = gameIds[board];
        action = 3;
        new Thread(this).start();
        startTime = System.currentTimeMillis();
    }
    
    public final void fetchRankVicinity(int board, int userId)
    {
        if (busy) return;
        busy = true;
        this.gameId = gameIds[board];
        this.userId = userId;
        action = 5;
        new Thread(this).start();
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Builds one KeyValue for each entry other than STATUS and First, parsing each value as an
     * int, then bubble-sorts by value in descending order. Example {3,9,5}: the first pass swaps
     * to {9,3,5} and then {9,5,3}, and the second pass makes no swap, which ends the loop.
     */
    private KeyValue[] parseRanks(Hashtable values)
    {
        KeyValue[] results = new KeyValue[values.size()-2];
        String key;
        int i = 0;
        
        Enumeration keys = values.keys();
        while(keys.hasMoreElements())
        {
            key = (String)keys.nextElement();
            if (key.equals("STATUS") || key.equals("First")) continue;
            results[i++] = new KeyValue(key,Integer.parseInt((String)values.get(key)));
        }
        
        boolean done = false;
        do
        {
            done = true;
            for (i = 0; i < results.length-1; i++)
            {
                if (results[i].value < results[i+1].value)
                {
                    KeyValue temp = results[i];
                    results[i] = results[i+1];
                    results[i+1] = temp;
                    done = false;
                }
            }
        }
        while (!done);
        return results;
    }
    
    /**
     * True once more than 180000 ms have passed since the latest request started. False before any
     * request and after abort.
     */
    public final boolean isTimedOut()
    {
        if (startTime <= 0L) return false;
        if (System.currentTimeMillis() - startTime > 180000L) return true;
        else return false;
    }

    /**
     * Appends the query to baseUrl after '?' and opens the connection read-write with timeout
     * exceptions requested. Any exception while opening becomes -100, and null is returned if the
     * request was already aborted.
     */
    public final HttpConnection openConnection(String query) throws Exception
    {
        HttpConnection connection = null;
        
        try
        {
            if (aborted) return null;
            connection = (HttpConnection)Connector.open(baseUrl+"?"+query, Connector.READ_WRITE, true);
        }
        catch (IOException ex){ fail((byte)-100); }
        catch (Exception ex){ fail((byte)-100); }
        
        return connection;
    }
    
    /**
     * Reads the whole body one byte at a time into memory, and an IOException becomes -103. The
     * finally block closes the stream and the connection on every path, including the null returns
     * on abort.
     */
    public final byte[] readResponse(HttpConnection connection) throws Exception
    {
        InputStream input = null;
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        
        try
        {
            if (aborted) return null;
            input = connection.openInputStream();
            byte c;
            while(true)
            {
                c = (byte)input.read();
                if (c == -1) break;
                if (aborted) return null;
                encoded.write(c);
            }
        }
        catch(IOException ex){ fail((byte)-103); }
        finally
        {
            try
            {
                if (input != null){ input.close(); input = null; }
                if (connection != null) connection.close();
                connection = null;
                System.gc();
            }
            catch(IOException ex){}
        }
        return encoded.toByteArray();
    }
}
