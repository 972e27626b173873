/*
 * Stand-in for the app's media server, which can't be had here: a small HTTP server on this
 * machine that serves the songs of one folder (the app's sample songs by default).
 *
 *   GET /<file>        a song of the folder, with its Content-Type and Content-Length
 *   GET /<name>.m3u    an M3U of the folder's songs, #EXTINF titles, absolute addresses
 *   GET /stream        a live stream that plays the folder's songs in turn, without end
 *   GET /7.html        the stream's Shoutcast statistics from its real state:
 *                      currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 *
 * The stream runs on the clock from the server's start, like a radio: a listener joins the song
 * that is on. It sends one WAV header, then the samples of each song, so the songs share one format.
 *
 * Run: java stubs/MediaServer.java [port] [folder]   (port 8000, folder src/main/assets)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaServer
{
    private static final int MAX_LISTENERS = 32;
    private static final int WAV_HEADER = 44;

    private final File folder;
    private final long started = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    private MediaServer(File folder)
    {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException
    {
        int port = (args.length > 0)? Integer.parseInt(args[0]): 8000;
        File folder = new File((args.length > 1)? args[1]: "src/main/assets");
        start(port, folder);
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/");
    }

    /**
     * Starts the server on localhost and returns it.
     */
    public static HttpServer start(int port, File folder) throws IOException
    {
        MediaServer media = new MediaServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try
            {
                media.handle(exchange);
            }
            catch (IOException e)
            {
                // The client went away.
            }
            finally
            {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);

        if (path.equals("/7.html"))
            send(exchange, "text/html", statistics().getBytes(StandardCharsets.UTF_8));
        else if (path.equals("/stream"))
            stream(exchange);
        else if (name.toLowerCase(Locale.US).endsWith(".m3u"))
            send(exchange, "audio/x-mpegurl", playlist(exchange).getBytes(StandardCharsets.UTF_8));
        else if (songs().contains(new File(folder, name)))
            send(exchange, "audio/wav", Files.readAllBytes(new File(folder, name).toPath()));
        else
        {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private String playlist(HttpExchange exchange)
    {
        String host = exchange.getRequestHeaders().getFirst("Host");
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        for (File song : songs())
            text.append("#EXTINF:").append(duration(song) / 1000).append(',').append(title(song)).append('\n')
                .append("http://").append(host).append('/').append(song.getName()).append('\n');
        return text.toString();
    }

    private synchronized String statistics()
    {
        File song = currentSong();
        int bitrate = (song != null)? byteRate(song) * 8 / 1000: 0;
        return "<html><body>" + listeners + "," + ((song != null)? 1: 0) + "," + peakListeners + "," +
            MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate + "," +
            ((song != null)? title(song): "") + "</body></html>";
    }

    /**
     * Sends the songs from the point the clock has reached, at their own pace, until the listener
     * leaves.
     */
    private void stream(HttpExchange exchange) throws IOException
    {
        List<File> songs = songs();
        synchronized (this)
        {
            if (songs.isEmpty() || listeners >= MAX_LISTENERS)
            {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }

        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();

            byte[] header = new byte[WAV_HEADER];
            try (RandomAccessFile first = new RandomAccessFile(songs.get(0), "r"))
            {
                first.readFully(header);
            }
            // Sizes for a stream without end.
            Arrays.fill(header, 4, 8, (byte) 0xFF);
            Arrays.fill(header, 40, 44, (byte) 0xFF);
            out.write(header);

            long elapsed = elapsed(songs);
            for (int i = 0; ; i = (i + 1) % songs.size())
            {
                File song = songs.get(i);
                long length = duration(song);
                if (elapsed >= length)
                {
                    elapsed -= length;
                    continue;
                }

                int rate = byteRate(song);
                try (RandomAccessFile file = new RandomAccessFile(song, "r"))
                {
                    file.seek(WAV_HEADER + (elapsed * rate / 1000) / 4 * 4);
                    byte[] buffer = new byte[Math.max(rate / 4, 1)];
                    for (int count; (count = file.read(buffer)) > 0; )
                    {
                        out.write(buffer, 0, count);
                        out.flush();
                        Thread.sleep(count * 1000L / rate);
                    }
                }
                elapsed = 0;
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            synchronized (this)
            {
                listeners--;
            }
        }
    }

    private List<File> songs()
    {
        List<File> songs = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null)
            for (File file : files)
                if (file.getName().toLowerCase(Locale.US).endsWith(".wav"))
                    songs.add(file);
        songs.sort(null);
        return songs;
    }

    private File currentSong()
    {
        List<File> songs = songs();
        long elapsed = elapsed(songs);
        for (File song : songs)
        {
            if (elapsed < duration(song))
                return song;
            elapsed -= duration(song);
        }
        return null;
    }

    /**
     * How far the stream has gone into its round of the songs, in milliseconds.
     */
    private long elapsed(List<File> songs)
    {
        long round = 0;
        for (File song : songs)
            round += duration(song);
        return (round > 0)? (System.currentTimeMillis() - started) % round: 0;
    }

    private static long duration(File song)
    {
        return (song.length() - WAV_HEADER) * 1000 / byteRate(song);
    }

    /**
     * The WAV header's bytes per second, at offset 28.
     */
    private static int byteRate(File song)
    {
        try (RandomAccessFile file = new RandomAccessFile(song, "r"))
        {
            file.seek(28);
            return Math.max(Integer.reverseBytes(file.readInt()), 1);
        }
        catch (IOException e)
        {
            return 1;
        }
    }

    /**
     * "morning_tune.wav" gives "Morning Tune".
     */
    private static String title(File song)
    {
        StringBuilder title = new StringBuilder();
        for (String word : song.getName().replaceFirst("\\.[^.]*$", "").split("[_ -]+"))
            if (!word.isEmpty())
                title.append((title.length() > 0)? " ": "").append(Character.toUpperCase(word.charAt(0)))
                    .append(word.substring(1));
        return title.toString();
    }
}
