/*
 * Runs a single game room on the device for demos, with no network. The backend holds at most one
 * DemoRoom in `room`: createRoom builds it, connect and resume work only once it exists, and
 * endRoom stops it and clears it. Room codes and host tokens passed to resume, connect and endRoom
 * are never checked against the created room. The constructor flags shape the room, and a non-null
 * sceneUrl switches the backend into scene mode, which adds a video deck and fixes the round
 * timer. Sample cards and player names are defined at file level.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** A backend that runs a single room entirely on the device. */
class DemoBackend(
    private val speed: Long = 1,
    private val full: Boolean = false,
    private val audioUrl: String? = null,
    private val sceneUrl: String? = null,
) : Backend {

    override val baseUrl = "demo"
    override val headers = emptyMap<String, String>()

    /**
     * Built once per instance. The five music decks are always listed, so config returns five
     * decks, or six when sceneUrl is set.
     */
    private val decks = buildList {
        add(DeckInfo("cinema", "سینما و تلویزیون", "Cinema and Television", playable = 292, art = "deck-cinema"))
        add(DeckInfo("pop", "پاپ", "Pop", playable = 385, art = "deck-pop"))
        add(DeckInfo("party", "پارتی و رقص", "Party & dance", playable = 268, art = "deck-party"))
        add(DeckInfo("rap", "هیپ\u200cهاپ و رپ فارسی", "Persian hip-hop & rap", playable = 445, art = "deck-rap"))
        add(DeckInfo("trad", "موسیقی سنتی و محلی", "Traditional & folk", playable = 0, art = "deck-trad"))
        // The scenes deck is offered only when a scene was handed in.
        if (sceneUrl != null) add(DeckInfo("scenes", "صحنه\u200cهای فیلم و سریال", "Film & series scenes", playable = 483, art = "deck-scenes", video = true, leadInMs = SCENE_LEAD_IN_MS))
    }

    /**
     * Only decks is passed, so every other AppConfig field takes its declared default.
     */
    override suspend fun config() =
        ApiResult.Ok(
            AppConfig(
                decks = decks,
            ),
        )

    /**
     * Succeeds whenever any room exists, whatever code and token are given, and reports that
     * room's current state. Otherwise it returns a 404 failure with "roomNotFound".
     */
    override suspend fun resume(roomCode: String, hostToken: String): ApiResult<ResumedRoom> {
        val r = room ?: return ApiResult.Failed(404, "roomNotFound")
        return ApiResult.Ok(ResumedRoom(roomCode, JOIN_URL, r.state))
    }

    /**
     * Returns Ok even when no room exists. The room is stopped before it is dropped, so it is not
     * left running once it is unreachable.
     */
    override suspend fun endRoom(roomCode: String, hostToken: String): ApiResult<Unit> {
        room?.stop()
        room = null
        return ApiResult.Ok(Unit)
    }

    /**
     * The request's settings may be null, and then every field falls back to a demo default.
     */
    override suspend fun createRoom(req: CreateRoomRequest): ApiResult<CreatedRoom> {
        val s = req.settings
        // A requested deck wins even in scene mode. Without full, targetCards is capped at 3: a
        // request of 8 gives 3, 2 stays 2, and none gives 3. With full it is 10 whatever was
        // asked. In scene mode the requested round timer is ignored and SCENE_SEC (55) is used.
        val settings = GameSettings(
            deck = s?.deck ?: if (sceneUrl != null) "scenes" else "cinema",
            targetCards = if (full) 10 else minOf(s?.targetCards ?: 3, 3),
            calendar = s?.calendar ?: "shamsi",
            maxPlayers = s?.maxPlayers ?: 20,
            roundTimerSec = if (sceneUrl != null) SCENE_SEC else (s?.roundTimerSec ?: 30),
            digits = s?.digits ?: "fa",
        )
        // The new room replaces the one held before. Setup is on only when req.setup is exactly
        // true, so null counts as false. In scene mode the scene URL is used as the room's audio
        // source instead of audioUrl.
        room = DemoRoom(
            code = "K7QM",
            roomName = req.roomName,
            settings = settings,
            speed = speed,
            full = full,
            setup = req.setup == true,
            audioUrl = sceneUrl ?: audioUrl,
            scenes = sceneUrl != null,
        )
        // The code here matches the code the room was built with. The token is fixed and is never
        // compared later.
        return ApiResult.Ok(CreatedRoom("K7QM", "demo-token", joinUrl = JOIN_URL))
    }

    /**
     * Connecting requires an earlier createRoom.
     */
    override fun connect(roomCode: String, hostToken: String): RoomConnection {
        val r = room
        if (r == null) {
            // Without a room the refusal is delivered on the event stream.
            return object : RoomConnection {
                /**
                 * Replay 1 keeps the Refused event in the buffer even though it is emitted before
                 * anyone collects. With no replay, tryEmit on a flow with no subscribers would
                 * drop it. Because the buffer has room, tryEmit cannot fail here.
                 */
                override val events: Flow<RoomEvent> = MutableSharedFlow<RoomEvent>(replay = 1).also {
                    it.tryEmit(RoomEvent.Refused("roomNotFound"))
                }

                override suspend fun command(command: Command) = CommandResult.Rejected("wrongPhase")

                override fun close() {}
            }
        }
        // The room itself is the connection. begin runs on every connect call, not just the first.
        r.begin()
        return r
    }

    /**
     * Null before createRoom and after endRoom. Each createRoom overwrites it.
     */
    private var room: DemoRoom? = null

    private companion object {
        const val JOIN_URL = "https://game.example/K7QM"
    }
}

/**
 * Round length in seconds, forced on every room created while sceneUrl is set.
 */
private const val SCENE_SEC = 55
/**
 * Milliseconds given as leadInMs on the scenes deck. It is listed only in scene mode.
 */
private const val SCENE_LEAD_IN_MS = 1500L

/** The 14 demo cards. */
internal val SAMPLE_CARDS = listOf(
  card("d-1", "سلطان قلب‌ها", "Soltane Ghalbha", "عارف", "Aref", 1347, 1968),
  card("d-2", "گل گلدون", "Gole Goldoon", "گوگوش", "Googoosh", 1350, 1971),
  card("d-3", "جمعه", "Jomeh", "فرهاد", "Farhad", 1350, 1971),
  card("d-4", "پرنده‌های مهاجر", "Parandehaye Mohajer", "داریوش", "Dariush", 1360, 1981),
  card("d-5", "مرا ببوس", "Mara Bebous", "حسن گلنراقی", "Hassan Golnaraghi", 1336, 1957),
  card("d-6", "دلنوازان", "Delnavazan", "ارکستر", "Orchestra", 1375, 1996),
  card("d-7", "ای ایران", "Ey Iran", "غلامحسین بنان", "Banan", 1323, 1944),
  card("d-8", "بوی عیدی", "Booye Eydi", "فرهاد", "Farhad", 1357, 1978),
  card("d-9", "تولد", "Tavalod", "انوشیروان روحانی", "Anoushiravan Rohani", 1355, 1976),
  card("d-10", "شب یلدا", "Shabe Yalda", "ابی", "Ebi", 1370, 1991),
  card("d-11", "آمدی جانم به قربانت", "Amadi Janam", "قمرالملوک وزیری", "Qamar", 1310, 1931),
  card("d-12", "یار دبستانی", "Yare Dabestani", "فریدون فروغی", "Fereydoon Foroughi", 1359, 1980),
  card("d-13", "سفر", "Safar", "ستار", "Sattar", 1355, 1976),
  card("d-14", "نون و پنیر و سبزی", "Noon o Panir", "شهرام شب‌پره", "Shahram Shabpareh", 1362, 1983),
)

/** Demo player names. */
internal val FULL_NAMES = listOf(
  "مریم", "Arash", "نیلوفر", "کیان", "سارا", "Dariush", "شیرین", "بهرام", "Leila", "پرستو",
  "امیرحسین", "Nima", "فرشته", "رضا", "Golnaz", "هومن", "ستاره", "Babak", "مهتاب", "سیاوش",
)

/** The demo scene cards. */
internal val SAMPLE_SCENES = listOf(
  scene("ds-1", "movie", "گاو", "Gav (The Cow)", "داریوش مهرجویی", "Dariush Mehrjui", 1348, 1969),
  scene("ds-2", "movie", "قیصر", "Gheysar", "مسعود کیمیایی", "Masoud Kimiai", 1348, 1969),
  scene("ds-3", "series", "دایی جان ناپلئون", "My Uncle Napoleon", "ناصر تقوایی", "Nasser Taghvai", 1355, 1976),
  scene("ds-4", "movie", "اجاره‌نشین‌ها", "The Tenants", "داریوش مهرجویی", "Dariush Mehrjui", 1365, 1987),
  scene(
    "ds-9", "movie", "زندگی مشترک آقای محمودی و بانو",
    "Zendegi-ye Moshtarak-e Aghaye Mahmoodi va Banoo (The Wedlock)", "روح‌الله حجازی",
    "Ruhollah Hejazi", 1391, 2013,
  ),
  // Demo scene credited to two directors:
  Card(
    id = "ds-10", deck = "scenes",
    titleFa = "شب‌نشینی در جهنم", titleEn = "Shab-neshini dar Jahannam (A Party in Hell)",
    artists = listOf(
      CardArtist("ساموئل خاچیکیان", "Samuel Khachikian", "director"),
      CardArtist("موشق سروریان", "Mushegh Sarvarian", "director"),
    ),
    yearShamsi = 1336, yearGregorian = 1957, category = "movie",
  ),
  scene("ds-5", "series", "قصه‌های مجید", "Tales of Majid", "کیومرث پوراحمد", "Kiumars Pourahmad", 1369, 1990),
  scene("ds-6", "movie", "بچه‌های آسمان", "Children of Heaven", "مجید مجیدی", "Majid Majidi", 1375, 1997),
  scene("ds-7", "series", "پاورچین", "Pavarchin", "مهران مدیری", "Mehran Modiri", 1381, 2002),
  scene("ds-8", "movie", "جدایی نادر از سیمین", "A Separation", "اصغر فرهادی", "Asghar Farhadi", 1389, 2011),
)

// 220 filler demo cards.
internal val FILLER_CARDS =
  (0 until 220).map { i ->
    card("f-$i", "ترانهٔ نمایشی ${i + 1}", "Demo song ${i + 1}", "خواننده", "Singer", 1320 + i * 7 % 85, 1941 + i * 7 % 85)
  }

/**
 * Builds a song card whose deck is always "cinema" with exactly one artist, created without a
 * role, unlike the "director" role in scene(). The sh and gr values are stored unchanged.
 * FILLER_CARDS offsets both by (i * 7) % 85, so the Persian era stays in 1320..1404 and the
 * Gregorian era in 1941..2025. For example, i = 13 gives 91 % 85 = 6, so 1326 and 1947.
 */
private fun card(
  id: String,
  fa: String,
  en: String,
  artistFa: String,
  artistEn: String,
  sh: Int,
  gr: Int,
) = Card(
  id = id, deck = "cinema", titleFa = fa, titleEn = en,
  artists = listOf(CardArtist(artistFa, artistEn)),
  yearShamsi = sh, yearGregorian = gr,
)

/**
 * Builds a scene card with deck "scenes" and exactly one artist, whose role is always "director".
 * A scene with two directors cannot be built here, which is why ds-10 calls Card directly with its
 * own artists list.
 */
private fun scene(
  id: String,
  videoType: String,
  titleFa: String,
  titleEn: String,
  directorFa: String,
  directorEn: String,
  sh: Int,
  gr: Int,
) = Card(
  id = id, deck = "scenes", titleFa = titleFa, titleEn = titleEn,
  artists = listOf(CardArtist(directorFa, directorEn, "director")),
  yearShamsi = sh, yearGregorian = gr, category = videoType,
)
