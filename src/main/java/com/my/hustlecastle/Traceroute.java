/*
 * Builds a traceroute-style text report by running the system ping command with rising TTL values,
 * then sends it to MainObject.SetTracerouteResult. trace checks connectivity and then starts
 * ExecutePingAsyncTask. For each hop, the task pings the target with that TTL and parses which
 * host replied. It then reverse-resolves that address and pings the hop directly for a round-trip
 * time, adding one line per hop. It stops at the target, at MAX_TTL or on an exception, and a
 * per-hop Handler timeout can end it early.
 */
package com.my.hustlecastle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class Traceroute
{
    /**
     * Upper bound on hops tried before the report ends with "Reached max ttl".
     */
    private static final int MAX_TTL = 30;
    /**
     * Milliseconds allowed for each hop before the timeout runnable reports and cancels the task.
     */
    private static final int TIMEOUT = 30000;
    private static final String UNREACHABLE_PING = "100%";
    private static final String EXCEED_PING = "exceed";
    private static final String TIME_PING = "time=";
    private static final String PING = "PING";
    private static final String FROM_PING = "From";
    private static final String SMALL_FROM_PING = "from";
    private static final String PARENTHESE_OPEN_PING = "(";
    private static final String PARENTHESE_CLOSE_PING = ")";

    public static void trace( String url )
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) UnityPlayer.currentActivity.getApplicationContext()
                .getSystemService( Context.CONNECTIVITY_SERVICE );
        if( connectivityManager == null )
        {
            tracerouteCompleted( "ConnectivityManager is null" );
            return;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if( networkInfo != null && networkInfo.isConnected() )
        {
            // new Handler() binds to the calling thread's Looper, so trace must be called on a
            // thread that has one, or the constructor throws. The timeout runnable also runs on
            // that thread.
            Handler handlerTimeout = new Handler();
            new Traceroute.ExecutePingAsyncTask( url, MAX_TTL, handlerTimeout ).execute();
        }
        else
        {
            tracerouteCompleted( "Network not available" );
        }
    }

    private static void tracerouteCompleted( String result )
    {
        UnityPlayer.UnitySendMessage( "MainObject", "SetTracerouteResult", result );
    }

    /**
     * Extracts the replying host from ping output, for example "From h1 (a.b.c.d): ..." ->
     * "a.b.c.d". Without parentheses, the text up to ':' or ' ' is used. A reply from the target
     * gives the header's address, and no answer at all gives null. A missing delimiter
     * throws StringIndexOutOfBoundsException, which ends the trace in doInBackground's catch.
     */
    private static String parseIpFromPing( String data )
    {
        if( data.contains( FROM_PING ) )
        {
            // The +1 skips the space after "From".
            String ipSegment = data.substring( data.indexOf( FROM_PING ) + FROM_PING.length() + 1 );

            if( ipSegment.contains( PARENTHESE_OPEN_PING ) )
                return ipSegment.substring( ipSegment.indexOf( PARENTHESE_OPEN_PING ) + 1,
                                            ipSegment.indexOf( PARENTHESE_CLOSE_PING ) );

            // Cut at the first newline so only the From line is examined.
            ipSegment = ipSegment.substring( 0, ipSegment.indexOf( "\n" ) );
            return ipSegment.substring( 0,
                                        ipSegment.contains( ":" ) ? ipSegment.indexOf( ":" ) : ipSegment.indexOf( " " ) );
        }
        // No From line and no reply: the hop did not answer, so its address is unknown.
        else if( data.contains( UNREACHABLE_PING ) )
        {
            return null;
        }
        else
        {
            return data.substring( data.indexOf( PARENTHESE_OPEN_PING ) + 1,
                                   data.indexOf( PARENTHESE_CLOSE_PING ) );
        }
    }

    /**
     * Reads the address from the header line, for example "PING host (a.b.c.d) 56(84) bytes" gives
     * "a.b.c.d", or "" if there is no PING header. The first hop's output is used to learn the
     * target address.
     */
    private static String parseIpToPingFromPing( String data )
    {
        if( !data.contains( PING ) )
            return "";

        return data.substring( data.indexOf( PARENTHESE_OPEN_PING ) + 1,
                               data.indexOf( PARENTHESE_CLOSE_PING ) );
    }

    /**
     * For "... time=12.3 ms" it returns "12.3". It returns "" when there is no time, and
     * Float.parseFloat rejects that, so the hop line shows "failed to get time".
     */
    private static String parseTimeFromPing( String data )
    {
        if( !data.contains( TIME_PING ) )
            return "";

        String timeSegment = data.substring( data.indexOf( TIME_PING ) + TIME_PING.length() );
        return timeSegment.substring( 0, timeSegment.indexOf( " " ) );
    }

    private static class ExecutePingAsyncTask extends AsyncTask<Void, Void, StringBuffer>
    {
        private int maxTtl;
        private String url;
        private Handler handlerTimeout;
        private StringBuffer result;

        ExecutePingAsyncTask( String url, int maxTtl, Handler handlerTimeout )
        {
            this.maxTtl = maxTtl;
            this.url = url;
            this.handlerTimeout = handlerTimeout;
            this.result = new StringBuffer();
        }

        @Override
        protected StringBuffer doInBackground( Void... na )
        {
            // The local alias lets the anonymous timeout runnable reach this task's result and
            // cancel it.
            final ExecutePingAsyncTask task = this;

            // If a hop runs past TIMEOUT, this appends a Timeout line, reports the partial result
            // directly, and then cancels the task. After cancel, AsyncTask calls onCancelled
            // instead of onPostExecute, so the report is not sent twice.
            Runnable timeoutTask = new Runnable()
            {
                @Override
                public void run()
                {
                    task.result.append( "Timeout " ).append( TIMEOUT ).append( '\n' );
                    task.onPostExecute( task.result );
                    task.cancel( true );
                }
            };
            // Stays "not reachable" only if the loop stops before the first hop's header is
            // parsed.
            String targetIp = "not reachable";
            try
            {
                boolean stopped = false;
                for( int ttl = 1; ttl <= maxTtl; ++ttl )
                {
                    // Removing the earlier callback before posting again restarts the timer, so
                    // each hop gets its own full TIMEOUT.
                    handlerTimeout.removeCallbacks( timeoutTask );
                    handlerTimeout.postDelayed( timeoutTask, TIMEOUT );

                    PingResult testResult = launchPing( url, ttl );
                    // Empty output means ping printed nothing, so the trace stops and records the
                    // exit code.
                    if( testResult.data.equals( "" ) )
                    {
                        result.append( "Empty ping result, code " ).append( testResult.code );
                        stopped = true;
                        break;
                    }

                    if( ttl == 1 )
                    {
                        targetIp = parseIpToPingFromPing( testResult.data );
                    }

                    String invokerIp = parseIpFromPing( testResult.data );
                    // The hop did not answer, so a "*" line is added and the next TTL is tried.
                    if( invokerIp == null )
                    {
                        result.append( "Ip: * failed to get time totally\n" );
                        continue;
                    }
                    // getByName on a literal address does no lookup. getHostName does a reverse
                    // lookup and returns the address text when none is found, which is why the
                    // host is added only when it differs.
                    InetAddress inet = InetAddress.getByName( invokerIp );
                    String hostName = inet.getHostName();
                    result.append( "Ip: " ).append( invokerIp );

                    if( !invokerIp.equals( hostName ) )
                        result.append( " host: " ).append( hostName );

                    String currentUrl = invokerIp;
                    // For the target, the timing ping uses ttl+1. The loop then breaks below, so
                    // the increment does not skip a hop.
                    if( invokerIp.equals( targetIp ) )
                    {
                        currentUrl = targetIp;
                        ttl++;
                    }

                    // Pings the hop itself to time it. Exit code 0 means a reply arrived.
                    PingResult pingResult = launchPing( currentUrl, ttl );
                    if( pingResult.code == 0 )
                    {
                        try
                        {
                            float time = Float.parseFloat( parseTimeFromPing( pingResult.data ) );
                            result.append( " t: " ).append( time );
                        }
                        catch( NumberFormatException e )
                        {
                            result.append( " failed to get time" );
                        }
                    }
                    else
                    {
                        result.append( " failed to get time totally" );
                    }
                    result.append( '\n' );
                    if( invokerIp.equals( targetIp ) )
                    {
                        stopped = true;
                        break;
                    }
                }
                // stopped is false only when every TTL up to maxTtl ran without reaching the
                // target.
                if( !stopped )
                {
                    result.append( "Reached max ttl" );
                }
            }
            catch( Exception e )
            {
                // Parse errors from malformed output and failed lookups end up here. The hop lines
                // already collected are kept, and the message is appended after them.
                result.append( "Exception during ping " ).append( e.getMessage() );
            }

            // Removing the callback stops the watchdog from firing after a normal finish.
            handlerTimeout.removeCallbacks( timeoutTask );
            return result;
        }

        /**
         * Sends a single echo (-c 1) with the given TTL (-t). It reads standard output to the end
         * before waitFor, and returns the text together with the exit code.
         */
        private PingResult launchPing( String hostname, int ttl ) throws Exception
        {
            // arguments passed separately so the host cannot add further options
            String[] pingCmd = { "ping", "-c", "1", "-t", String.valueOf( ttl ), hostname };
            Process process = Runtime.getRuntime().exec( pingCmd );
            StringBuilder data = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( process.getInputStream() ) );

            String line;
            while( ( line = bufferedReader.readLine() ) != null )
            {
                data.append( line ).append( "\n" );
            }
            int code = process.waitFor();
            process.destroy();
            return new PingResult( data.toString(), code );
        }

        /**
         * Runs on the main thread after a normal finish and sends the whole report to Unity.
         */
        @Override
        protected void onPostExecute( StringBuffer result )
        {
            tracerouteCompleted( result.toString() );
        }

        private static class PingResult
        {
            String data;
            int code;

            PingResult( String data, int code )
            {
                this.data = data;
                this.code = code;
            }
        }
    }
}
