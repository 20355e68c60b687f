// Part of the stand-in replacement for the app's web service (see ReplacementServer).
package server;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import server.Accounts.Account;
import server.Catalog.Episode;
import server.Catalog.Movie;
import server.Catalog.Show;

/**
 * Computes the XML answer of each service from the catalog and the account state. One lock
 * (this object) serialises all requests.
 *
 * <p>Dates: "today" is the server's local date (time zone of the JVM); an episode counts as aired
 * from its air day on (day offset &lt;= 0), and as upcoming while its day offset is &gt;= 0, so
 * today's episodes are in both the recent and the next lists.
 */
final class Answers {

    private static final Locale EN = Locale.US;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MMM d, yyyy", EN);
    private static final DateTimeFormatter AIR_DATE = DateTimeFormatter.ofPattern("EEE MMM d, yyyy", EN);
    private static final DateTimeFormatter DAY_NAME = DateTimeFormatter.ofPattern("EEEE, MMM d", EN);
    private static final DateTimeFormatter MONTH_YEAR = DateTimeFormatter.ofPattern("MMM yyyy", EN);
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("MMM d", EN);
    private static final DateTimeFormatter H12 = DateTimeFormatter.ofPattern("h:mm a", EN);
    private static final DateTimeFormatter H24 = DateTimeFormatter.ofPattern("HH:mm", EN);

    /** Days looked back by the recent list. */
    private static final int RECENT_DAYS = 14;
    /** Days looked ahead by the TV schedule. */
    private static final int SCHEDULE_DAYS = 7;
    /** Genre ids the charts send in g; 6 (and any other value) means all genres. */
    private static final Map<String, String> GENRES = Map.of("1", "Comedy", "2", "Drama", "14", "Sci-Fi",
            "65", "Animation", "61", "Reality");

    private final Catalog catalog;
    private final Accounts accounts;
    /** Per request: the host the app called, which image and page URLs name too. */
    private String imageHost;
    private Map<String, String> p;
    private LocalDate today;

    Answers(Catalog catalog, Accounts accounts) {
        this.catalog = catalog;
        this.accounts = accounts;
    }

    synchronized String answer(Map<String, String> params, String host) {
        imageHost = host;
        p = params;
        today = LocalDate.now(ZoneId.systemDefault());
        String service = str("service");
        return switch (service) {
            case "watchlist" -> watchlist();
            case "search" -> search();
            case "overview" -> overview();
            case "manageWatchlist" -> manageWatchlist();
            case "manageTracked" -> manageTracked();
            case "recent" -> recent();
            case "calendarmonth" -> calendarMonth();
            case "next" -> next();
            case "tvschedule" -> tvSchedule();
            case "today" -> todayWidget();
            case "stw" -> stuffToWatch(false);
            case "mstw" -> stuffToWatch(true);
            case "removeSTW" -> markWatched(true);
            case "removeMSTW" -> markWatched(false);
            case "schedule" -> schedule();
            case "hotshows", "trending", "upcoming", "creators", "creatorslist", "recommended" -> chart(service);
            case "hide_show" -> hideShow();
            case "restore_hidden" -> restoreHidden();
            case "mymovies" -> myMovies();
            case "movies_hot", "movies_upcoming", "movies_trending", "moviessearch" -> movieList(service);
            case "moviedetails" -> movieDetails();
            case "togglemovie" -> toggleMovie(false);
            case "togglemoviewatched" -> toggleMovie(true);
            case "login" -> login();
            case "save_email" -> saveEmail();
            case "timespent" -> timeSpent();
            default -> new Xml().empty("results").toString();
        };
    }

    // ---------------------------------------------------------------- parameters and helpers

    private String str(String name) {
        String v = p.get(name);
        return v == null ? "" : v;
    }

    /** The integer value of a parameter, or null when it is absent or not a number. */
    private Integer num(String name) {
        try {
            return Integer.valueOf(str(name).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private int num(String name, int fallback) {
        Integer v = num(name);
        return v == null ? fallback : v;
    }

    /** nospecials: 1 leaves specials out. */
    private boolean noSpecials() {
        return str("nospecials").startsWith("1");
    }

    private boolean twelveHour() {
        return str("hourformat").equals("1");
    }

    private Account account() {
        return accounts.get(str("user_id"), str("hash_key"));
    }

    private String image(String name) {
        return "http://" + imageHost + "/images/" + name + ".png";
    }

    private LocalDate date(int day) {
        return today.plusDays(day);
    }

    private String hour(Show s) {
        return s.airTime.format(twelveHour() ? H12 : H24);
    }

    private static String countdown(int day) {
        return day == 0 ? "Today" : day == 1 ? "Tomorrow" : "in " + day + " days";
    }

    private String dayName(int day) {
        return day == 0 ? "Today" : day == 1 ? "Tomorrow" : day == -1 ? "Yesterday" : date(day).format(DAY_NAME);
    }

    private String genres(Show s, String sep) {
        return String.join(sep, s.genres);
    }

    /** The show's first episode airing today or later. */
    private static Episode nextEpisode(Show s) {
        for (Episode e : s.episodes) {
            if (e.day() >= 0) {
                return e;
            }
        }
        return null;
    }

    /** The show's last episode aired before today. */
    private static Episode previousEpisode(Show s) {
        Episode prev = null;
        for (Episode e : s.episodes) {
            if (e.day() < 0) {
                prev = e;
            }
        }
        return prev;
    }

    private List<Show> shows(Set<Integer> ids) {
        List<Show> out = new ArrayList<>();
        for (int id : ids) {
            Show s = catalog.show(id);
            if (s != null) {
                out.add(s);
            }
        }
        return out;
    }

    /** Shows in My Shows that are not paused. */
    private List<Show> tracked(Account a) {
        List<Show> out = shows(a.shows);
        out.removeIf(s -> a.paused.contains(s.id));
        return out;
    }

    private static final Comparator<Episode> BY_AIR = Comparator.comparingInt(Episode::day)
            .thenComparing(e -> e.show().airTime).thenComparing(e -> e.show().title)
            .thenComparingInt(Episode::season).thenComparingInt(Episode::number);

    private static final Comparator<Episode> BY_NUMBER = Comparator.comparingInt(Episode::season)
            .thenComparingInt(Episode::number);

    /** The account flags block of the list answers. */
    private void flags(Xml x, Account a) {
        x.leaf("upgrade", a.showLimitReached() || a.movieLimitReached() ? 1 : 0);
        x.leaf("emailnotification", a.email.isEmpty() ? 1 : 0);
    }

    /** The next notice of the data this account was not handed yet, as the host message. */
    private void notice(Xml x, Account a) {
        if (a.noticesSeen < catalog.notices.size()) {
            x.leaf("message", catalog.notices.get(a.noticesSeen++));
        }
    }

    // ---------------------------------------------------------------- My Shows

    private String watchlist() {
        Account a = account();
        Map<String, List<Show>> groups = new LinkedHashMap<>();
        for (String name : new String[] {"Airing Today", "This Week", "Coming Later", "No Date Yet", "Ended"}) {
            groups.put(name, new ArrayList<>());
        }
        for (Show s : shows(a.shows)) {
            Episode next = nextEpisode(s);
            String group = !s.active() ? "Ended" : next == null ? "No Date Yet"
                    : next.day() == 0 ? "Airing Today" : next.day() <= 7 ? "This Week" : "Coming Later";
            groups.get(group).add(s);
        }
        Xml x = new Xml().open("results", "ispremium", "0");
        flags(x, a);
        notice(x, a);
        for (Map.Entry<String, List<Show>> g : groups.entrySet()) {
            if (g.getValue().isEmpty()) {
                continue;
            }
            g.getValue().sort(Comparator.comparing(s -> s.title.toLowerCase(EN)));
            x.open("date_period").leaf("period_name", g.getKey());
            for (Show s : g.getValue()) {
                x.open("result").leaf("showid", s.id).leaf("title", s.title).leaf("imageUrl", image(s.image));
                if (a.paused.contains(s.id)) {
                    x.leaf("nottracking", 1);
                }
                x.close("result");
            }
            x.close("date_period");
        }
        return x.close("results").toString();
    }

    private String search() {
        Account a = account();
        String query = str("query").trim().toLowerCase(EN);
        List<Show> found = new ArrayList<>();
        if (!query.isEmpty()) {
            for (Show s : catalog.shows.values()) {
                if (s.title.toLowerCase(EN).contains(query)) {
                    found.add(s);
                }
            }
        }
        found.sort(Comparator.comparingInt((Show s) -> -s.popularity));
        Xml x = new Xml().open("results");
        for (Show s : found) {
            x.open("result").leaf("showid", s.id).leaf("title", s.title).leaf("imageUrl", image(s.image))
                    .leaf("inwatchlist", a.shows.contains(s.id) ? 1 : 0);
            if (a.paused.contains(s.id)) {
                x.leaf("nottracking", 1);
            }
            x.close("result");
        }
        return x.close("results").toString();
    }

    private String overview() {
        Account a = account();
        Integer id = num("show_id");
        if (id == null) {
            id = num("showid");
        }
        Show s = id == null ? null : catalog.show(id);
        Xml x = new Xml().open("details");
        if (s == null) {
            // The app needs the details element and its mandatory fields even for an unknown id.
            x.leaf("title", "Unknown show").leaf("imageUrl", image("unknown")).leaf("description", "")
                    .leaf("genre", "").leaf("channel", "").leaf("duration", "").leaf("show_status", "")
                    .leaf("premiered", "").leaf("trailer", "").leaf("imdb_url", "").leaf("self_url", "")
                    .leaf("youMayLike", "").leaf("youMayLikeIds", "").leaf("creators", "").leaf("creatorIds", "")
                    .leaf("showSeasons", "").leaf("inwatchlist", 0).leaf("nottracking", 0).leaf("active", 0)
                    .leaf("shouldshowlimit", a.showLimitReached() ? 1 : 0);
            return x.close("details").toString();
        }
        List<String> likeNames = new ArrayList<>();
        List<String> likeIds = new ArrayList<>();
        for (int sid : s.similar) {
            Show o = catalog.show(sid);
            if (o != null) {
                likeNames.add(o.title);
                likeIds.add(String.valueOf(o.id));
            }
        }
        List<String> creatorNames = new ArrayList<>();
        List<String> creatorIds = new ArrayList<>();
        for (String[] c : s.creators) {
            creatorIds.add(c[0]);
            creatorNames.add(c[1]);
        }
        Set<Integer> seasons = new TreeSet<>();
        for (Episode e : s.episodes) {
            seasons.add(e.season());
        }
        List<String> seasonList = new ArrayList<>();
        for (int n : seasons) {
            seasonList.add(String.valueOf(n));
        }
        x.leaf("title", s.title).leaf("imageUrl", image(s.image)).leaf("description", s.description)
                .leaf("genre", genres(s, " | ")).leaf("channel", s.channel).leaf("duration", s.runtime)
                .leaf("show_status", s.status).leaf("premiered", date(s.premiere).format(MONTH_YEAR))
                .leaf("trailer", s.trailer).leaf("imdb_url", s.imdb)
                .leaf("self_url", "http://" + imageHost + "/shows/" + s.id)
                .leaf("youMayLike", String.join(",,", likeNames)).leaf("youMayLikeIds", String.join(",,", likeIds))
                .leaf("creators", String.join(",,", creatorNames)).leaf("creatorIds", String.join(",,", creatorIds))
                .leaf("showSeasons", String.join(",", seasonList))
                .leaf("inwatchlist", a.shows.contains(s.id) ? 1 : 0)
                .leaf("nottracking", a.paused.contains(s.id) ? 1 : 0)
                .leaf("active", s.active() ? 1 : 0)
                .leaf("shouldshowlimit", a.showLimitReached() ? 1 : 0);
        if (!s.active()) {
            // An empty nextEpisode with active 0 makes the app show its "canceled" block.
            x.open("nextEpisode").close("nextEpisode");
        } else {
            Episode next = nextEpisode(s);
            if (next != null) {
                x.open("nextEpisode");
                episodeBlock(x, next);
                x.leaf("countdown", countdown(next.day()));
                x.close("nextEpisode");
            }
        }
        Episode prev = previousEpisode(s);
        if (prev != null) {
            x.open("prevEpisode");
            episodeBlock(x, prev);
            x.close("prevEpisode");
        }
        return x.close("details").toString();
    }

    private void episodeBlock(Xml x, Episode e) {
        x.leaf("episode_name", e.name())
                .leaf("air_date", date(e.day()).format(AIR_DATE) + " " + hour(e.show()))
                .leaf("season_number", e.season()).leaf("episode_number", e.number());
    }

    private String manageWatchlist() {
        Account a = account();
        Integer id = num("showid");
        String action = str("action");
        if (id != null && catalog.show(id) != null) {
            if (action.equals("add")) {
                a.shows.add(id);
            } else if (action.equals("remove")) {
                a.shows.remove(id);
                a.paused.remove(id);
            }
        }
        return new Xml().open("results").leaf("showid", id == null ? "" : id)
                .leaf("inwatchlist", id != null && a.shows.contains(id) ? 1 : 0).close("results").toString();
    }

    /** action=add pauses the show (not tracked), action=remove tracks it again. */
    private String manageTracked() {
        Account a = account();
        Integer id = num("showid");
        String action = str("action");
        if (id != null && a.shows.contains(id)) {
            if (action.equals("add")) {
                a.paused.add(id);
            } else if (action.equals("remove")) {
                a.paused.remove(id);
            }
        }
        return new Xml().open("results").leaf("showid", id == null ? "" : id)
                .leaf("nottracking", id != null && a.paused.contains(id) ? 1 : 0).close("results").toString();
    }

    // ---------------------------------------------------------------- Recent, Next, widget

    /** Episodes of the given shows whose day offset passes the test, in air order. */
    private static List<Episode> episodes(List<Show> shows, Predicate<Episode> test) {
        List<Episode> out = new ArrayList<>();
        for (Show s : shows) {
            for (Episode e : s.episodes) {
                if (test.test(e)) {
                    out.add(e);
                }
            }
        }
        out.sort(BY_AIR);
        return out;
    }

    private void recentFields(Xml x, Episode e) {
        Show s = e.show();
        x.leaf("showid", s.id).leaf("title", s.title).leaf("episodeName", e.name())
                .leaf("seasonNumber", e.season()).leaf("episodeNumber", e.number()).leaf("hour", hour(s))
                .leaf("channel_name", s.channel).leaf("imageUrl", image(s.image));
    }

    private String recent() {
        Account a = account();
        List<Episode> eps = episodes(tracked(a), e -> e.day() <= 0 && e.day() > -RECENT_DAYS);
        Map<Integer, List<Episode>> byDay = new TreeMap<>(Comparator.reverseOrder());
        for (Episode e : eps) {
            byDay.computeIfAbsent(e.day(), d -> new ArrayList<>()).add(e);
        }
        Xml x = new Xml().open("results", "ispremium", "0");
        flags(x, a);
        notice(x, a);
        for (Map.Entry<Integer, List<Episode>> d : byDay.entrySet()) {
            x.open("date_period").leaf("period_name", dayName(d.getKey()));
            for (Episode e : d.getValue()) {
                x.open("result");
                recentFields(x, e);
                x.leaf("day", date(e.day()).getDayOfMonth());
                x.close("result");
            }
            x.close("date_period");
        }
        return x.close("results").toString();
    }

    private String calendarMonth() {
        Account a = account();
        int month = num("month", today.getMonthValue());
        int year = num("year", today.getYear());
        Xml x = new Xml().open("calendar", "ispremium", "0");
        flags(x, a);
        if (month >= 1 && month <= 12) {
            YearMonth ym = YearMonth.of(year, month);
            List<Episode> eps = episodes(tracked(a), e -> YearMonth.from(date(e.day())).equals(ym));
            Map<Integer, List<Episode>> byDay = new TreeMap<>();
            for (Episode e : eps) {
                byDay.computeIfAbsent(e.day(), d -> new ArrayList<>()).add(e);
            }
            for (Map.Entry<Integer, List<Episode>> d : byDay.entrySet()) {
                x.open("date_period").leaf("period_name", date(d.getKey()).format(DAY_NAME));
                for (Episode e : d.getValue()) {
                    x.open("result");
                    recentFields(x, e);
                    x.leaf("day", date(e.day()).getDayOfMonth());
                    x.close("result");
                }
                x.close("date_period");
            }
        }
        return x.close("calendar").toString();
    }

    private void nextFields(Xml x, Episode e) {
        recentFields(x, e);
        x.leaf("day_name", dayName(e.day())).leaf("countdown", countdown(e.day()));
    }

    /** Each show's first episode from today on, in air order. */
    private List<Episode> nextOf(List<Show> shows) {
        List<Episode> out = new ArrayList<>();
        for (Show s : shows) {
            Episode e = nextEpisode(s);
            if (e != null) {
                out.add(e);
            }
        }
        out.sort(BY_AIR);
        return out;
    }

    private String next() {
        Account a = account();
        Xml x = new Xml().open("results", "ispremium", "0");
        flags(x, a);
        notice(x, a);
        for (Episode e : nextOf(tracked(a))) {
            x.open("result");
            nextFields(x, e);
            x.close("result");
        }
        return x.close("results").toString();
    }

    /** filter 0: my tracked shows, 1: shows on prominent channels, 2: all shows. */
    private String tvSchedule() {
        Account a = account();
        int filter = num("filter", 0);
        List<Show> shows = filter == 0 ? tracked(a) : new ArrayList<>(catalog.shows.values());
        if (filter == 1) {
            shows.removeIf(s -> !s.prominent);
        }
        Xml x = new Xml().open("results", "ispremium", "0");
        flags(x, a);
        for (Episode e : episodes(shows, e -> e.day() >= 0 && e.day() < SCHEDULE_DAYS)) {
            x.open("result");
            nextFields(x, e);
            x.close("result");
        }
        return x.close("results").toString();
    }

    /** dayoffset 0: today, 1: tomorrow, 2: yesterday, 3: each tracked show's next episode. */
    private String todayWidget() {
        Account a = account();
        int offset = num("dayoffset", 0);
        List<Episode> eps;
        if (offset == 3) {
            eps = nextOf(tracked(a));
        } else {
            int day = offset == 1 ? 1 : offset == 2 ? -1 : 0;
            eps = episodes(tracked(a), e -> e.day() == day);
        }
        Xml x = new Xml().open("results", "ispremium", "0");
        for (Episode e : eps) {
            x.open("result");
            nextFields(x, e);
            x.close("result");
        }
        return x.close("results").toString();
    }

    // ---------------------------------------------------------------- Episodes tab (stw / mstw)

    /** The episodes the stw (unwatched, aired) or mstw (watched) lists hold for one show. */
    private List<Episode> inSet(Account a, Show s, boolean watched, Integer season) {
        boolean noSpecials = noSpecials();
        List<Episode> out = new ArrayList<>();
        for (Episode e : s.episodes) {
            if (season != null && e.season() != season) {
                continue;
            }
            if (noSpecials && e.special()) {
                continue;
            }
            boolean isWatched = a.watched.containsKey(e);
            if (watched ? isWatched : !isWatched && e.day() <= 0) {
                out.add(e);
            }
        }
        out.sort(BY_NUMBER);
        return out;
    }

    private String stuffToWatch(boolean watched) {
        Account a = account();
        Integer showId = num("showid");
        Integer season = num("season");
        Integer episode = num("episode");
        if (showId != null && season != null && episode != null) {
            return summary(showId, season, episode);
        }
        if (showId != null) {
            Show s = catalog.show(showId);
            List<Episode> eps = s == null ? List.of() : inSet(a, s, watched, season);
            return season != null ? episodeList(eps) : seasonList(eps, true);
        }
        // The whole list: one result per show.
        List<Show> shows = watched ? shows(a.shows) : tracked(a);
        Map<Show, List<Episode>> sets = new LinkedHashMap<>();
        for (Show s : shows) {
            List<Episode> eps = inSet(a, s, watched, null);
            if (!eps.isEmpty()) {
                sets.put(s, eps);
            }
        }
        List<Show> order = new ArrayList<>(sets.keySet());
        Comparator<Show> byTitle = Comparator.comparing(s -> s.title.toLowerCase(EN));
        int sortOrder = watched ? 0 : num("sortOrder", 0);
        if (sortOrder == 1) {
            // By recency: the show with the most recently aired episode in its set first.
            order.sort(Comparator.comparingInt((Show s) -> -sets.get(s).stream().mapToInt(Episode::day).max().orElse(0))
                    .thenComparing(byTitle));
        } else if (sortOrder == 2) {
            // By recently watched: the show whose episode was marked watched last first.
            order.sort(Comparator.comparingLong((Show s) -> -lastWatched(a, s)).thenComparing(byTitle));
        } else {
            order.sort(byTitle);
        }
        Xml x = new Xml().open("results", "ispremium", "0");
        flags(x, a);
        if (!watched) {
            notice(x, a);
        }
        for (Show s : order) {
            List<Episode> eps = sets.get(s);
            Set<Integer> seasons = new LinkedHashSet<>();
            for (Episode e : eps) {
                seasons.add(e.season());
            }
            x.open("result").leaf("showid", s.id).leaf("title", s.title).leaf("imageUrl", image(s.image))
                    .leaf("channel_name", s.channel);
            if (eps.size() == 1) {
                Episode e = eps.get(0);
                x.leaf("episodename", e.name()).leaf("episodeseason", e.season()).leaf("episodenumber", e.number())
                        .leaf("episodedate", date(e.day()).format(DATE));
            } else if (seasons.size() == 1) {
                x.leaf("episodeseason", eps.get(0).season()).leaf("episodesLeft", eps.size()).leaf("seasonsLeft", 0);
            } else {
                x.leaf("episodesLeft", eps.size()).leaf("seasonsLeft", seasons.size());
            }
            x.close("result");
        }
        return x.close("results").toString();
    }

    private static long lastWatched(Account a, Show s) {
        long last = 0;
        for (Map.Entry<Episode, Long> w : a.watched.entrySet()) {
            if (w.getKey().show() == s) {
                last = Math.max(last, w.getValue());
            }
        }
        return last;
    }

    /**
     * One row per season; with singleEpisodeRows, a season holding one episode is given as that
     * episode's row instead.
     */
    private String seasonList(List<Episode> eps, boolean singleEpisodeRows) {
        Map<Integer, List<Episode>> bySeason = new TreeMap<>();
        for (Episode e : eps) {
            bySeason.computeIfAbsent(e.season(), n -> new ArrayList<>()).add(e);
        }
        Xml x = new Xml().open("results");
        for (Map.Entry<Integer, List<Episode>> season : bySeason.entrySet()) {
            List<Episode> list = season.getValue();
            x.open("result");
            if (singleEpisodeRows && list.size() == 1) {
                episodeRow(x, list.get(0));
            } else {
                x.leaf("showid", list.get(0).show().id).leaf("seasonnumber", season.getKey())
                        .leaf("episodesLeft", list.size());
            }
            x.close("result");
        }
        return x.close("results").toString();
    }

    private String episodeList(List<Episode> eps) {
        Xml x = new Xml().open("results");
        for (Episode e : eps) {
            x.open("result");
            episodeRow(x, e);
            x.close("result");
        }
        return x.close("results").toString();
    }

    private void episodeRow(Xml x, Episode e) {
        x.leaf("showid", e.show().id).leaf("episodename", e.name()).leaf("episodeseason", e.season())
                .leaf("episodenumber", e.number()).leaf("episodedate", date(e.day()).format(DATE));
    }

    private String summary(int showId, int season, int number) {
        Show s = catalog.show(showId);
        Episode e = s == null ? null : catalog.episode(s, season, number);
        Xml x = new Xml().open("results").open("result");
        if (e == null) {
            x.leaf("name", "").leaf("summary", "No summary available.");
        } else {
            x.leaf("name", e.name()).leaf("summary", e.summary().isEmpty() ? "No summary available." : e.summary());
        }
        return x.close("result").close("results").toString();
    }

    /**
     * removeSTW marks every aired episode in scope watched; removeMSTW unmarks every episode in
     * scope. The scope is a show, a season (season) or one episode (season and episode).
     */
    private String markWatched(boolean watched) {
        Account a = account();
        Integer showId = num("showid");
        Integer season = num("season");
        Integer episode = num("episode");
        Show s = showId == null ? null : catalog.show(showId);
        int changed = 0;
        if (s != null) {
            for (Episode e : s.episodes) {
                if ((season != null && e.season() != season) || (episode != null && e.number() != episode)) {
                    continue;
                }
                if (watched) {
                    if (e.day() <= 0 && !a.watched.containsKey(e)) {
                        a.watched.put(e, accounts.tick());
                        changed++;
                    }
                } else if (a.watched.remove(e) != null) {
                    changed++;
                }
            }
        }
        return new Xml().open("results").leaf(watched ? "marked" : "unmarked", changed).close("results").toString();
    }

    /** The read-only season/episode browser of the show page. */
    private String schedule() {
        Integer showId = num("showid");
        Integer season = num("season");
        Integer episode = num("episode");
        if (showId != null && season != null && episode != null) {
            return summary(showId, season, episode);
        }
        Show s = showId == null ? null : catalog.show(showId);
        List<Episode> eps = new ArrayList<>();
        if (s != null) {
            boolean noSpecials = noSpecials();
            for (Episode e : s.episodes) {
                if ((season == null || e.season() == season) && !(noSpecials && e.special())) {
                    eps.add(e);
                }
            }
            eps.sort(BY_NUMBER);
        }
        return season != null ? episodeList(eps) : seasonList(eps, false);
    }

    // ---------------------------------------------------------------- Charts (More tab)

    private String chart(String service) {
        Account viewer = accounts.byUserId(str("uid"));
        Set<Integer> mine = viewer == null ? Set.of() : viewer.shows;
        Set<Integer> hidden = viewer == null ? Set.of() : viewer.hidden;
        String genre = GENRES.get(str("g"));
        boolean onlyActive = str("a").equals("1");
        boolean excludeMine = str("b").equals("1");
        int c = num("c", 0);

        List<Show> list = new ArrayList<>();
        Map<Show, String> rightInfo = new LinkedHashMap<>();
        Map<Show, String> countdowns = new LinkedHashMap<>();
        for (Show s : catalog.shows.values()) {
            if (!service.equals("creatorslist")) {
                if (hidden.contains(s.id) || (onlyActive && !s.active())) {
                    continue;
                }
                if (!service.equals("upcoming") && genre != null && !s.genres.contains(genre)) {
                    continue;
                }
            }
            Episode next = nextEpisode(s);
            countdowns.put(s, next == null ? "" : countdown(next.day()));
            switch (service) {
                case "hotshows", "trending" -> {
                    // hotshows c: 1 two years, 2 a year, 3 six months, 4 three months;
                    // trending c: 1 last week, 2 last month, 3 all time. A show counts when it
                    // aired an episode within the period.
                    int window = service.equals("hotshows")
                            ? (c == 1 ? 730 : c == 3 ? 182 : c == 4 ? 91 : 365)
                            : (c == 1 ? 7 : c == 2 ? 30 : Integer.MAX_VALUE);
                    if ((excludeMine && mine.contains(s.id))
                            || s.episodes.stream().noneMatch(e -> e.day() <= 0 && e.day() > -window)) {
                        continue;
                    }
                    list.add(s);
                    rightInfo.put(s, service.equals("trending") ? "+" + s.trend + "%" : "");
                }
                case "upcoming" -> {
                    Integer premiere = upcomingPremiere(s, c);
                    if (premiere == null || (excludeMine && mine.contains(s.id))) {
                        continue;
                    }
                    list.add(s);
                    countdowns.put(s, countdown(premiere));
                    rightInfo.put(s, date(premiere).format(SHORT));
                }
                case "creators" -> {
                    String shared = null;
                    for (Show m : shows(mine)) {
                        for (String[] cr : m.creators) {
                            for (String[] own : s.creators) {
                                if (shared == null && own[0].equals(cr[0])) {
                                    shared = own[1];
                                }
                            }
                        }
                    }
                    if (shared == null || mine.contains(s.id)) {
                        continue;
                    }
                    list.add(s);
                    rightInfo.put(s, shared);
                }
                case "recommended" -> {
                    long votes = shows(mine).stream().filter(m -> m.similar.contains(s.id)).count();
                    if (votes == 0 || mine.contains(s.id)) {
                        continue;
                    }
                    list.add(s);
                    rightInfo.put(s, "");
                }
                default -> { // creatorslist
                    String id = str("creator_id");
                    if (s.creators.stream().noneMatch(cr -> cr[0].equals(id))) {
                        continue;
                    }
                    list.add(s);
                    rightInfo.put(s, "");
                }
            }
        }

        Comparator<Show> byPopularity = Comparator.comparingInt((Show s) -> -s.popularity).thenComparing(s -> s.title);
        switch (service) {
            case "trending" -> list.sort(Comparator.comparingInt((Show s) -> -s.trend).thenComparing(byPopularity));
            case "upcoming" -> {
                if (str("g").equals("2")) { // by premiere date
                    list.sort(Comparator.comparingInt((Show s) -> upcomingPremiere(s, c)).thenComparing(byPopularity));
                } else { // by anticipation
                    list.sort(byPopularity);
                }
            }
            case "recommended" -> list.sort(Comparator.comparingLong((Show s) ->
                    -shows(mine).stream().filter(m -> m.similar.contains(s.id)).count()).thenComparing(byPopularity));
            default -> list.sort(byPopularity);
        }
        Xml x = new Xml().open("results");
        int rank = 0;
        for (Show s : list) {
            rank++;
            String right = service.equals("hotshows") ? "#" + rank : rightInfo.get(s);
            x.open("result").leaf("showid", s.id).leaf("title", s.title).leaf("imageUrl", image(s.image))
                    .leaf("genres", genres(s, ", ")).leaf("channel_name", s.channel)
                    .leaf("countdownz", countdowns.get(s)).leaf("right_info", right)
                    .leaf("inwatchlist", mine.contains(s.id) ? 1 : 0).close("result");
        }
        return x.close("results").toString();
    }

    /**
     * The day the season the upcoming chart looks for premieres, or null when it is not in the
     * future. c: 1 the first season, 2 the second season, 3 any season (the next to premiere).
     */
    private static Integer upcomingPremiere(Show s, int c) {
        Map<Integer, Integer> seasonStart = new TreeMap<>();
        for (Episode e : s.episodes) {
            if (!e.special()) {
                seasonStart.merge(e.season(), e.day(), Math::min);
            }
        }
        for (Map.Entry<Integer, Integer> st : seasonStart.entrySet()) {
            boolean wanted = c == 2 ? st.getKey() == 2 : c == 3 || st.getKey() == 1;
            if (wanted && st.getValue() > 0) {
                return st.getValue();
            }
        }
        return null;
    }

    private String hideShow() {
        Account a = account();
        Integer id = num("showid");
        if (id != null && catalog.show(id) != null) {
            a.hidden.add(id);
        }
        return new Xml().open("results").leaf("hidden", a.hidden.size()).close("results").toString();
    }

    private String restoreHidden() {
        Account a = account();
        int restored = a.hidden.size();
        a.hidden.clear();
        return new Xml().open("results").leaf("restored", restored).close("results").toString();
    }

    // ---------------------------------------------------------------- Movies

    /** The filter dialog (popup_menu_mymovies): s1 shows 0 all, 1 not watched, 2 watched movies;
     *  s2 sorts by 0 date added, 1 title, 2 release date, 3 popularity; s3 orders 0 descending,
     *  1 ascending. */
    private String myMovies() {
        Account a = account();
        int show = num("s1", 0);
        List<Integer> added = new ArrayList<>(a.movies);
        List<Movie> list = new ArrayList<>();
        for (int id : added) {
            Movie m = catalog.movies.get(id);
            if (m != null && (show == 0 || a.watchedMovies.contains(id) == (show == 2))) {
                list.add(m);
            }
        }
        Comparator<Movie> order = switch (num("s2", 0)) {
            case 1 -> Comparator.comparing((Movie m) -> m.title.toLowerCase(EN));
            case 2 -> Comparator.comparingInt((Movie m) -> m.release);
            case 3 -> Comparator.comparingInt((Movie m) -> m.popularity);
            default -> Comparator.comparingInt((Movie m) -> added.indexOf(m.id));
        };
        list.sort(num("s3", 0) == 1 ? order : order.reversed());
        Xml x = new Xml().open("results");
        for (Movie m : list) {
            x.open("result").leaf("movieid", m.id).leaf("title", m.title).leaf("imageUrl", image(m.image))
                    .leaf("release_date", date(m.release).format(DATE))
                    .leaf("watched", a.watchedMovies.contains(m.id) ? 1 : 0).close("result");
        }
        return x.close("results").toString();
    }

    /**
     * The charts' filter dialogs (popup_menu_hotmovies, _upcomingmovies, _trendingmovies): s1 is
     * the period a movie's release falls in: hot this week, month, year, last 5 years, all time;
     * upcoming (not released yet) next month, 3 months, 6 months, year, any time; trending today,
     * this week, month, year, all time. s2 shows 0 all, 1 movies not in My Movies, 2 those in it.
     * s3 sorts by 0 popularity (trending: its gain, the trend, first), 1 release date, nearest to
     * today first. moviessearch: title contains q, most popular first.
     */
    private String movieList(String service) {
        Account a = account();
        List<Movie> list = new ArrayList<>();
        String q = str("q").trim().toLowerCase(EN);
        int s1 = num("s1", 0);
        int show = num("s2", 0);
        int[] days = switch (service) {
            case "movies_hot" -> new int[] {7, 30, 365, 1826};
            case "movies_upcoming" -> new int[] {30, 91, 182, 365};
            default -> new int[] {1, 7, 30, 365};
        };
        int window = s1 >= 0 && s1 < days.length ? days[s1] : Integer.MAX_VALUE;
        for (Movie m : catalog.movies.values()) {
            boolean in = switch (service) {
                case "movies_hot", "movies_trending" -> m.release <= 0 && m.release > -window;
                case "movies_upcoming" -> m.release > 0 && m.release <= window;
                default -> !q.isEmpty() && m.title.toLowerCase(EN).contains(q);
            };
            if (in && (show == 0 || a.movies.contains(m.id) == (show == 2))) {
                list.add(m);
            }
        }
        Comparator<Movie> byPopularity = Comparator.comparingInt((Movie m) -> -m.popularity).thenComparing(m -> m.title);
        if (num("s3", 0) == 1) {
            list.sort(Comparator.comparingInt((Movie m) -> Math.abs(m.release)).thenComparing(byPopularity));
        } else if (service.equals("movies_trending")) {
            list.sort(Comparator.comparingInt((Movie m) -> -m.trend).thenComparing(byPopularity));
        } else {
            list.sort(byPopularity);
        }
        Xml x = new Xml().open("results");
        for (Movie m : list) {
            x.open("result").leaf("movieid", m.id).leaf("title", m.title).leaf("imageUrl", image(m.image))
                    .leaf("release_date", date(m.release).format(DATE)).leaf("summary", m.summary)
                    .leaf("inwl", a.movies.contains(m.id) ? 1 : 0).close("result");
        }
        return x.close("results").toString();
    }

    private String movieDetails() {
        Account a = account();
        Integer id = num("movieid");
        Movie m = id == null ? null : catalog.movies.get(id);
        Xml x = new Xml().open("results").open("result");
        if (m == null) {
            x.leaf("movieid", id == null ? 0 : id).leaf("title", "Unknown movie").leaf("summary", "")
                    .leaf("imageUrl", image("unknown")).leaf("release_date", "").leaf("trailer", "").leaf("imdb", "")
                    .leaf("inwl", 0).leaf("watched", 0);
        } else {
            x.leaf("movieid", m.id).leaf("title", m.title).leaf("summary", m.summary).leaf("imageUrl", image(m.image))
                    .leaf("release_date", date(m.release).format(DATE)).leaf("trailer", m.trailer)
                    .leaf("imdb", m.imdb).leaf("inwl", a.movies.contains(m.id) ? 1 : 0)
                    .leaf("watched", a.watchedMovies.contains(m.id) ? 1 : 0);
        }
        x.leaf("shouldshowlimit", a.movieLimitReached() ? 1 : 0);
        return x.close("result").close("results").toString();
    }

    /** status=1 adds (to My Movies / to watched), status=0 removes. */
    private String toggleMovie(boolean watchedList) {
        Account a = account();
        Integer id = num("movieid");
        Set<Integer> set = watchedList ? a.watchedMovies : a.movies;
        if (id != null && catalog.movies.containsKey(id)) {
            if (str("status").equals("1")) {
                set.add(id);
            } else if (str("status").equals("0")) {
                set.remove(id);
            }
        }
        return new Xml().open("results").leaf("movieid", id == null ? "" : id)
                .leaf(watchedList ? "watched" : "inwl", id != null && set.contains(id) ? 1 : 0)
                .close("results").toString();
    }

    // ---------------------------------------------------------------- Account services

    /**
     * LoginXmlHandler keeps only the first text chunk of each element and lets an empty element
     * inherit the previous value, so every value here is non-empty and free of entities.
     */
    private String login() {
        Account a = accounts.login(str("username"), str("password"));
        Xml x = new Xml().open("result");
        if (a == null) {
            x.leaf("error", "Wrong username or password");
        } else {
            x.leaf("user_id", a.userId).leaf("hash_key", a.hashKey).leaf("myshows", 0).leaf("offset", 0)
                    .leaf("calendardays", 99).leaf("notification1", 1).leaf("notification2", 1)
                    .leaf("notification3", 0).leaf("notification4", 0).leaf("notification5", 0)
                    .leaf("calendar_sunday", 0).leaf("display_channel", 1).leaf("hide_specials", 0)
                    .leaf("show_hour", 1).leaf("localdates", 1).leaf("ispremium", 0).leaf("onlyActive", 0);
        }
        return x.close("result").toString();
    }

    private String saveEmail() {
        Account a = account();
        String email = str("email").trim();
        boolean ok = email.indexOf('@') > 0 && email.indexOf('@') < email.length() - 1;
        if (ok) {
            a.email = email;
        }
        return new Xml().open("results").leaf("saved", ok ? 1 : 0).close("results").toString();
    }

    private String timeSpent() {
        Account a = account();
        Set<Show> shows = new LinkedHashSet<>();
        long minutes = 0;
        for (Episode e : a.watched.keySet()) {
            shows.add(e.show());
            minutes += e.show().runtime;
        }
        return new Xml().open("results").leaf("shows", shows.size()).leaf("episodes", a.watched.size())
                .leaf("minutes", minutes).close("results").toString();
    }

    // ---------------------------------------------------------------- XML

    /** A small XML writer: a declaration, elements and escaped leaf text, UTF-8 when sent. */
    static final class Xml {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

        Xml open(String name) {
            sb.append('<').append(name).append('>');
            return this;
        }

        Xml open(String name, String attribute, String value) {
            sb.append('<').append(name).append(' ').append(attribute).append("=\"").append(escape(value).replace("\"", "&quot;")).append("\">");
            return this;
        }

        Xml empty(String name) {
            sb.append('<').append(name).append("/>\n");
            return this;
        }

        Xml close(String name) {
            sb.append("</").append(name).append(">\n");
            return this;
        }

        Xml leaf(String name, Object value) {
            sb.append('<').append(name).append('>').append(escape(String.valueOf(value)))
                    .append("</").append(name).append('>');
            return this;
        }

        /**
         * Escapes the markup characters of element text (quotes are left as they are, so values
         * stay in one text chunk where they can); line breaks become spaces, since the app glues
         * the lines of an answer together.
         */
        static String escape(String s) {
            StringBuilder out = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                switch (ch) {
                    case '&' -> out.append("&amp;");
                    case '<' -> out.append("&lt;");
                    case '>' -> out.append("&gt;");
                    case '\r', '\n', '\t' -> out.append(' ');
                    default -> {
                        if (ch >= 0x20) {
                            out.append(ch);
                        }
                    }
                }
            }
            return out.toString();
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }
}
