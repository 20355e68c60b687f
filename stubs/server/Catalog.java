// Part of the stand-in replacement for the app's web service (see ReplacementServer).
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The read-only data set: shows with their episodes, movies and the seeded accounts, read from the
 * line-based data file described at the top of data.txt. Air and release dates are day offsets
 * from today, so the data never goes stale.
 */
final class Catalog {

    /** Episode numbers from this value up are specials (the app shows them as "Special"). */
    static final int FIRST_SPECIAL = 8000;

    static final class Show {
        int id;
        String title;
        String channel;
        boolean prominent;
        List<String> genres;
        String status;
        int runtime;
        int premiere;
        String imdb;
        String trailer;
        List<String[]> creators = new ArrayList<>(); // {id, name}
        List<Integer> similar;
        String image;
        int popularity;
        int trend;
        LocalTime airTime;
        String description;
        /** Sorted by air day, then season and number. */
        final List<Episode> episodes = new ArrayList<>();

        boolean active() {
            return !status.equalsIgnoreCase("Ended") && !status.equalsIgnoreCase("Canceled");
        }
    }

    record Episode(Show show, int season, int number, int day, String name, String summary) {
        boolean special() {
            return number >= FIRST_SPECIAL;
        }
    }

    static final class Movie {
        int id;
        String title;
        int release;
        String imdb;
        String trailer;
        String image;
        int popularity;
        int trend;
        String summary;
    }

    static final class AccountSeed {
        String username;
        String password;
        String userId;
        String hashKey;
        String email;
        List<Integer> shows;
        List<Integer> paused;
        List<int[]> watched = new ArrayList<>(); // {show, season, episode}
        List<Integer> movies;
        List<Integer> watchedMovies;
        List<Integer> hidden;
    }

    final Map<Integer, Show> shows = new LinkedHashMap<>();
    final Map<Integer, Movie> movies = new LinkedHashMap<>();
    final List<AccountSeed> accounts = new ArrayList<>();
    /** Host messages, handed to each account once, in order. */
    final List<String> notices = new ArrayList<>();

    Show show(int id) {
        return shows.get(id);
    }

    Episode episode(Show show, int season, int number) {
        for (Episode e : show.episodes) {
            if (e.season() == season && e.number() == number) {
                return e;
            }
        }
        return null;
    }

    /**
     * Reads the file named by the system property {@code replacement.data} (default
     * stubs/server/data.txt, relative to the working directory); when there is no such file, the
     * resource data.txt next to this class on the class path.
     */
    static Catalog load() {
        Path path = Paths.get(System.getProperty("replacement.data", "stubs/server/data.txt"));
        try {
            if (Files.isRegularFile(path)) {
                return parse(Files.readAllLines(path, StandardCharsets.UTF_8), path.toString());
            }
            try (InputStream in = Catalog.class.getResourceAsStream("data.txt")) {
                if (in == null) {
                    throw new IllegalStateException("No data file: " + path.toAbsolutePath()
                            + " does not exist and data.txt is not on the class path next to server.Catalog");
                }
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return parse(Arrays.asList(text.split("\r?\n")), "classpath:server/data.txt");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Catalog parse(List<String> lines, String source) {
        Catalog c = new Catalog();
        int lineNo = 0;
        for (String raw : lines) {
            lineNo++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].strip();
            }
            try {
                switch (f[0]) {
                    case "show" -> c.addShow(f);
                    case "ep" -> c.addEpisode(f);
                    case "movie" -> c.addMovie(f);
                    case "account" -> c.addAccount(f);
                    case "notice" -> {
                        need(f, 2);
                        c.notices.add(f[1]);
                    }
                    default -> throw new IllegalArgumentException("unknown record type " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(source + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        Comparator<Episode> order = Comparator.comparingInt(Episode::day)
                .thenComparingInt(Episode::season).thenComparingInt(Episode::number);
        for (Show s : c.shows.values()) {
            s.episodes.sort(order);
        }
        return c;
    }

    private static void need(String[] f, int n) {
        if (f.length != n) {
            throw new IllegalArgumentException("'" + f[0] + "' needs " + (n - 1) + " fields, has " + (f.length - 1));
        }
    }

    private void addShow(String[] f) {
        need(f, 18);
        Show s = new Show();
        s.id = Integer.parseInt(f[1]);
        s.title = f[2];
        s.channel = f[3];
        s.prominent = f[4].equals("1");
        s.genres = list(f[5]);
        s.status = f[6];
        s.runtime = Integer.parseInt(f[7]);
        s.premiere = Integer.parseInt(f[8]);
        s.imdb = f[9];
        s.trailer = f[10];
        for (String cr : list(f[11])) {
            int colon = cr.indexOf(':');
            s.creators.add(new String[] {cr.substring(0, colon).strip(), cr.substring(colon + 1).strip()});
        }
        s.similar = ints(f[12]);
        s.image = f[13];
        s.popularity = Integer.parseInt(f[14]);
        s.trend = Integer.parseInt(f[15]);
        s.airTime = LocalTime.parse(f[16]);
        s.description = f[17];
        if (shows.put(s.id, s) != null) {
            throw new IllegalArgumentException("duplicate show " + s.id);
        }
    }

    private void addEpisode(String[] f) {
        need(f, 7);
        Show s = shows.get(Integer.parseInt(f[1]));
        if (s == null) {
            throw new IllegalArgumentException("episode of unknown show " + f[1] + " (shows must come first)");
        }
        s.episodes.add(new Episode(s, Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), f[5], f[6]));
    }

    private void addMovie(String[] f) {
        need(f, 10);
        Movie m = new Movie();
        m.id = Integer.parseInt(f[1]);
        m.title = f[2];
        m.release = Integer.parseInt(f[3]);
        m.imdb = f[4];
        m.trailer = f[5];
        m.image = f[6];
        m.popularity = Integer.parseInt(f[7]);
        m.trend = Integer.parseInt(f[8]);
        m.summary = f[9];
        if (movies.put(m.id, m) != null) {
            throw new IllegalArgumentException("duplicate movie " + m.id);
        }
    }

    private void addAccount(String[] f) {
        need(f, 12);
        AccountSeed a = new AccountSeed();
        a.username = f[1];
        a.password = f[2];
        a.userId = f[3];
        a.hashKey = f[4];
        a.email = f[5];
        a.shows = ints(f[6]);
        a.paused = ints(f[7]);
        for (String w : list(f[8])) {
            String[] p = w.split("\\.");
            int show = Integer.parseInt(p[0]);
            int season = Integer.parseInt(p[1]);
            String[] range = p[2].split("-");
            int first = Integer.parseInt(range[0]);
            int last = range.length > 1 ? Integer.parseInt(range[1]) : first;
            for (int e = first; e <= last; e++) {
                a.watched.add(new int[] {show, season, e});
            }
        }
        a.movies = ints(f[9]);
        a.watchedMovies = ints(f[10]);
        a.hidden = ints(f[11]);
        accounts.add(a);
    }

    private static List<String> list(String s) {
        if (s.isBlank()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (String p : s.split(",")) {
            if (!p.isBlank()) {
                out.add(p.strip());
            }
        }
        return out;
    }

    private static List<Integer> ints(String s) {
        List<Integer> out = new ArrayList<>();
        for (String p : list(s)) {
            out.add(Integer.parseInt(p));
        }
        return out;
    }
}
