/*
 * Stores the app's offline data in one SQLite database: the synced structure, campaigns,
 * supervisors, field agents and forms, the local login users, collected submissions, GPS track
 * points and campaign zone polygons. DatabaseHelper builds the version-13 schema in onCreate, and
 * onUpgrade brings an older file forward one version block at a time. Sync methods write server
 * payloads inside a transaction. Two single-row tables, current_user and active_campaign, are
 * always written with id 1, and they carry the session that the access checks, form lists and zone
 * lists read back. Submissions point to forms through form_id, and forms carry campaign_id and
 * group_code, so the per-campaign and per-group submission queries go through forms.
 */
package com.ralrivo.karabayani.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.ralrivo.karabayani.data.models.Campaign
import com.ralrivo.karabayani.data.models.CampaignZone
import com.ralrivo.karabayani.data.models.CurrentUserInfo
import com.ralrivo.karabayani.data.models.FieldAgent
import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.data.models.FormDownloadInfo
import com.ralrivo.karabayani.data.models.Supervisor
import com.ralrivo.karabayani.data.models.SyncResponse
import com.ralrivo.karabayani.data.models.UserRole
import com.ralrivo.karabayani.data.models.ValidationMode
import com.ralrivo.karabayani.data.models.ZoneType
import com.ralrivo.karabayani.data.remote.ServerSubmission
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Column names shared by the queries below. Each value must match a column created in onCreate and
 * onUpgrade, because ContentValues keys and SQL text use the string, not the constant's name. If a
 * value changes without a matching schema change, inserts return -1, and updates or
 * getColumnIndexOrThrow reads throw.
 */
private const val COL_ID = "id"
private const val COL_NAME = "name"
private const val COL_LOGIN = "login"
private const val COL_PASSWORD = "password"
private const val COL_DISPLAY_NAME = "display_name"
private const val COL_ROLE = "role"
private const val COL_IS_ACTIVE = "is_active"
private const val COL_CAMPAIGN_ID = "campaign_id"
private const val COL_IS_SYNCHRONIZED = "is_synchronized"
private const val COL_CREATED_AT = "created_at"

/**
 * first_name and last_name are field_agents columns. phone is used by both field_agents and
 * supervisors.
 */
private const val COL_FIRST_NAME = "first_name"
private const val COL_LAST_NAME = "last_name"
private const val COL_PHONE = "phone"

/**
 * status exists in both campaigns and field_agents, and the start and end dates exist in
 * campaigns, forms and synced_campaigns, so one constant serves every table that has the column.
 */
private const val COL_DESCRIPTION = "description"
private const val COL_STATUS = "status"
private const val COL_START_DATE = "start_date"
private const val COL_END_DATE = "end_date"
private const val COL_CAMPAIGN_NAME = "campaign_name"
private const val COL_CAMPAIGN_STATUS = "campaign_status"
private const val COL_GROUP_CODE = "group_code"
private const val COL_INTERVENTION_ZONE = "intervention_zone"
private const val COL_CAMPAIGN_SUPERVISOR_ID = "campaign_supervisor_id"
private const val COL_SUPERVISOR_ID = "supervisor_id"
private const val COL_SUPERVISOR_NAME = "supervisor_name"
private const val COL_FORMS_COUNT = "forms_count"
private const val COL_AGENTS_COUNT = "agents_count"
private const val COL_SYNCED_AT = "synced_at"

private const val COL_TITLE = "title"
private const val COL_JSON_STRUCTURE = "json_structure"
private const val COL_QUOTA = "quota"
private const val COL_PRIORITY = "priority"
private const val COL_INSTRUCTIONS = "instructions"
private const val COL_ASSIGNMENT_STATUS = "assignment_status"
private const val COL_ZONE_NAME = "zone_name"

/**
 * SQLiteOpenHelper for the one local database. The context is kept so that deleteDatabase can
 * remove the file through it. The framework calls onCreate on first open and calls onUpgrade
 * whenever the stored version is below DATABASE_VERSION; both run before readableDatabase or
 * writableDatabase returns.
 */
class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val TAG = "DatabaseHelper"
        const val DATABASE_NAME = "karabayani.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored number on the
         * next open. Any schema change therefore needs both the new definition in onCreate and a
         * matching oldVersion < N block in onUpgrade.
         */
        const val DATABASE_VERSION = 13  // ✅ Version 13: Zones géographiques

        // Table campaigns
        const val TABLE_CAMPAIGNS = "campaigns"

        // Table structure
        const val TABLE_STRUCTURE = "structure"
        
        // Tables utilisateurs et agents
        const val TABLE_LOCAL_USERS = "local_users"
        const val TABLE_FIELD_AGENTS = "field_agents"
        
        // Tables pour la synchronisation
        const val TABLE_SYNCED_CAMPAIGNS = "synced_campaigns"
        const val TABLE_FORMS = "forms"
        /**
         * submissions rows refer to forms only through form_id, and no foreign key is declared.
         * When clearAllData empties forms, the submissions stay, and the joins through forms then
         * leave out any submission whose form was not sent again.
         */
        const val TABLE_SUBMISSIONS = "submissions"
        /**
         * sync_metadata is a key/value store keyed by meta_key. saveSyncData writes its last_sync
         * entry after clearAllData has emptied the table.
         */
        const val TABLE_SYNC_METADATA = "sync_metadata"
        /**
         * current_user and active_campaign each hold a single row. Their writers delete every row
         * and insert id 1, and their readers take row 1 or the first row.
         */
        const val TABLE_ACTIVE_CAMPAIGN = "active_campaign"
        
        // Tables utilisateur connecté
        const val TABLE_CURRENT_USER = "current_user"
        /**
         * campaign_supervisors links a group_code to a campaign. supervisors holds supervisor
         * contact rows keyed by the server id.
         */
        const val TABLE_CAMPAIGN_SUPERVISORS = "campaign_supervisors"
        const val TABLE_SUPERVISORS = "supervisors"
        
        // GPS Tracking
        const val TABLE_GPS_TRACKING = "gps_tracking"
        
        // Zones géographiques (polygones)
        const val TABLE_CAMPAIGN_ZONES = "campaign_zones"

        /**
         * These column names are kept in the companion object rather than at top level.
         * COL_ADDRESS, COL_STRUCTURE_CITY, COL_COUNTRY, COL_ORGANIZATION and COL_TELEPHONE hold
         * the French column names of the structure table, so each constant's name and its string
         * differ.
         */
        private const val COL_EMAIL = "email"
        private const val COL_CITY = "city"
        private const val COL_STRUCTURE_CODE = "structure_code"
        private const val COL_ADDRESS = "adresse"
        private const val COL_STRUCTURE_CITY = "ville"
        private const val COL_COUNTRY = "pays"
        private const val COL_ORGANIZATION = "organisation"
        private const val COL_TELEPHONE = "telephone"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Builds the full current schema in one pass, both for a new file and from resetDatabase
        // after every table has been dropped. The statements are plain CREATE TABLE without IF NOT
        // EXISTS, so they fail if a table already exists. onUpgrade carries the same definitions
        // for older files, and both must be kept in step. Tables that mirror server rows use
        // INTEGER PRIMARY KEY without AUTOINCREMENT, so the server id becomes the row id.
        // submissions, local_users, synced_campaigns and gps_tracking get local AUTOINCREMENT ids
        // instead.
        Log.d(TAG, "Creating database tables...")
        
        // Table structure
        db.execSQL("""
            CREATE TABLE $TABLE_STRUCTURE (
                id INTEGER PRIMARY KEY,
                structure_code TEXT UNIQUE,
                organisation TEXT,
                adresse TEXT,
                ville TEXT,
                pays TEXT,
                email TEXT,
                telephone TEXT
            )
        """)
        
        // Table campaigns
        db.execSQL("""
            CREATE TABLE $TABLE_CAMPAIGNS (
                id INTEGER PRIMARY KEY,
                name TEXT NOT NULL,
                description TEXT,
                status TEXT,
                start_date TEXT,
                end_date TEXT
            )
        """)
        
        // Table campaign_supervisors
        db.execSQL("""
            CREATE TABLE $TABLE_CAMPAIGN_SUPERVISORS (
                id INTEGER PRIMARY KEY,
                group_code TEXT UNIQUE,
                intervention_zone TEXT,
                campaign_id INTEGER
            )
        """)
        
        // Table supervisors
        db.execSQL("""
            CREATE TABLE $TABLE_SUPERVISORS (
                id INTEGER PRIMARY KEY,
                name TEXT NOT NULL,
                phone TEXT,
                email TEXT
            )
        """)
        
        // Table field_agents
        db.execSQL("""
            CREATE TABLE $TABLE_FIELD_AGENTS (
                id INTEGER PRIMARY KEY,
                first_name TEXT NOT NULL,
                last_name TEXT NOT NULL,
                phone TEXT,
                email TEXT,
                city TEXT,
                is_synchronized INTEGER DEFAULT 0,
                is_active INTEGER DEFAULT 1,
                status TEXT DEFAULT 'actif',
                device_info TEXT,
                synchronized_at TEXT,
                device_id TEXT,
                device_name TEXT,
                first_sync_at TEXT,
                last_sync_at TEXT
            )
        """)
        
        // Table forms (avec group_code et campaign_id pour multi-campagnes)
        db.execSQL("""
            CREATE TABLE $TABLE_FORMS (
                id INTEGER PRIMARY KEY,
                campaign_id INTEGER,
                group_code TEXT,
                title TEXT NOT NULL,
                description TEXT,
                json_structure TEXT,
                quota INTEGER,
                priority TEXT,
                instructions TEXT,
                start_date TEXT,
                end_date TEXT,
                assignment_status TEXT,
                zone_name TEXT,
                downloaded_at TEXT DEFAULT CURRENT_TIMESTAMP
            )
        """)
        
        // Table submissions (pour stocker les réponses de formulaires)
        db.execSQL("""
            CREATE TABLE $TABLE_SUBMISSIONS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                form_id INTEGER,
                agent_id INTEGER,
                agent_name TEXT,
                json_data TEXT,
                latitude REAL,
                longitude REAL,
                collected_at TEXT,
                is_synced INTEGER DEFAULT 0,
                is_draft INTEGER DEFAULT 0,
                synced_at TEXT,
                updated_at TEXT,
                is_modified INTEGER DEFAULT 0,
                modified_by TEXT,
                modified_at TEXT,
                server_id INTEGER DEFAULT NULL
            )
        """)
        
        // Table sync_metadata
        db.execSQL("""
            CREATE TABLE $TABLE_SYNC_METADATA (
                meta_key TEXT PRIMARY KEY,
                meta_value TEXT,
                updated_at TEXT
            )
        """)
        
        // Table current_user (utilisateur connecté)
        db.execSQL("""
            CREATE TABLE $TABLE_CURRENT_USER (
                id INTEGER PRIMARY KEY DEFAULT 1,
                user_role TEXT,
                agent_id INTEGER,
                supervisor_id INTEGER,
                campaign_supervisor_id INTEGER,
                group_code TEXT,
                synced_at TEXT
            )
        """)


        // Table local_users (utilisateurs de la tablette)
        db.execSQL("""
            CREATE TABLE $TABLE_LOCAL_USERS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                login TEXT UNIQUE NOT NULL,
                password TEXT NOT NULL,
                display_name TEXT,
                role TEXT DEFAULT 'user',
                is_active INTEGER DEFAULT 1,
                created_at TEXT DEFAULT CURRENT_TIMESTAMP
            )
        """)
        
        // Créer l'utilisateur admin par défaut
        db.execSQL("""
            INSERT INTO $TABLE_LOCAL_USERS (login, password, display_name, role) 
            VALUES ('admin', '1234', 'Administrateur', 'admin')
        """)
        
        // Table synced_campaigns (multi-campagnes: une campagne par groupe)
        db.execSQL("""
            CREATE TABLE $TABLE_SYNCED_CAMPAIGNS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                campaign_id INTEGER NOT NULL,
                campaign_name TEXT NOT NULL,
                campaign_status TEXT,
                group_code TEXT NOT NULL,
                intervention_zone TEXT,
                campaign_supervisor_id INTEGER NOT NULL,
                supervisor_id INTEGER,
                supervisor_name TEXT,
                forms_count INTEGER DEFAULT 0,
                agents_count INTEGER DEFAULT 0,
                synced_at TEXT,
                start_date TEXT,
                end_date TEXT,
                is_active INTEGER DEFAULT 1,
                UNIQUE(campaign_id, group_code)
            )
        """)
        
        // Table active_campaign
        db.execSQL("""
            CREATE TABLE $TABLE_ACTIVE_CAMPAIGN (
                id INTEGER PRIMARY KEY DEFAULT 1,
                campaign_id INTEGER,
                group_code TEXT,
                campaign_name TEXT
            )
        """)
        
        // Table GPS Tracking (positions des agents)
        db.execSQL("""
            CREATE TABLE $TABLE_GPS_TRACKING (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                agent_id INTEGER NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                accuracy REAL,
                altitude REAL,
                speed REAL,
                bearing REAL,
                timestamp TEXT NOT NULL,
                activity_type TEXT,
                is_synced INTEGER DEFAULT 0,
                synced_at TEXT,
                FOREIGN KEY(agent_id) REFERENCES field_agents(id)
            )
        """)
        
        // Index pour optimiser les requêtes GPS
        db.execSQL("CREATE INDEX idx_gps_agent_timestamp ON $TABLE_GPS_TRACKING(agent_id, timestamp)")
        // The (agent_id, timestamp) index matches the per-agent, time-ordered reads and the date
        // ranges. This one matches the text cutoff in deleteOldGPSPoints, and the next one matches
        // the is_synced filter that getUnsyncedGPSPoints uses.
        db.execSQL("CREATE INDEX idx_gps_timestamp ON $TABLE_GPS_TRACKING(timestamp)")
        db.execSQL("CREATE INDEX idx_gps_synced ON $TABLE_GPS_TRACKING(is_synced)")
        
        // Table zones géographiques
        db.execSQL("""
            CREATE TABLE $TABLE_CAMPAIGN_ZONES (
                id INTEGER PRIMARY KEY,
                campaign_id INTEGER NOT NULL,
                name TEXT NOT NULL,
                type TEXT NOT NULL,
                polygon_json TEXT NOT NULL,
                color TEXT DEFAULT '#3b82f6',
                fill_opacity REAL DEFAULT 0.15,
                stroke_width INTEGER DEFAULT 3,
                validation TEXT DEFAULT 'none',
                area_sqm REAL DEFAULT 0,
                synced_at TEXT,
                UNIQUE(id, campaign_id)
            )
        """)
        
        // Index pour les zones géographiques
        db.execSQL("CREATE INDEX idx_zones_campaign ON $TABLE_CAMPAIGN_ZONES(campaign_id)")
        // idx_zones_campaign matches the campaign_id filter in the zone read, count and delete
        // methods. idx_zones_type matches the ORDER BY type in getZonesForCampaign.
        db.execSQL("CREATE INDEX idx_zones_type ON $TABLE_CAMPAIGN_ZONES(type)")
        
        Log.d(TAG, "Database tables created successfully")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Runs every version block whose number is above oldVersion, in ascending order, so a file
        // from any earlier version reaches 13 in one call. For example, oldVersion 10 runs the
        // blocks for 11, 12 and 13 and skips the rest. The blocks tolerate work that is already
        // done, either through IF NOT EXISTS or by catching the error SQLite raises when ALTER
        // TABLE adds a column that already exists. newVersion is only logged.
        Log.d(TAG, "Upgrading database from $oldVersion to $newVersion")
        
        // Version 2 adds local_users with the same definition as onCreate. INSERT OR IGNORE leaves
        // an existing admin login in place instead of failing on the UNIQUE login column.
        if (oldVersion < 2) {
            // Ajouter la table local_users
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS local_users (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    login TEXT UNIQUE NOT NULL,
                    password TEXT NOT NULL,
                    display_name TEXT,
                    role TEXT DEFAULT 'user',
                    is_active INTEGER DEFAULT 1,
                    created_at TEXT DEFAULT CURRENT_TIMESTAMP
                )
            """)
            
            // Créer l'utilisateur admin par défaut
            db.execSQL("""
                INSERT OR IGNORE INTO local_users (login, password, display_name, role) 
                VALUES ('admin', '1234', 'Administrateur', 'admin')
            """)
            
            Log.d(TAG, "Upgraded to version 2: Added local_users table")
        }
        
        // The UNIQUE(campaign_id, group_code) pair is what lets the CONFLICT_REPLACE writes in
        // saveSyncData and saveSyncedCampaign replace a group's row for a campaign instead of
        // adding a second row.
        if (oldVersion < 3) {
            // Ajouter la table synced_campaigns (créée avant active_campaign)
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS synced_campaigns (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    campaign_id INTEGER NOT NULL,
                    campaign_name TEXT NOT NULL,
                    campaign_status TEXT,
                    group_code TEXT NOT NULL,
                    intervention_zone TEXT,
                    campaign_supervisor_id INTEGER NOT NULL,
                    supervisor_id INTEGER,
                    supervisor_name TEXT,
                    forms_count INTEGER DEFAULT 0,
                    agents_count INTEGER DEFAULT 0,
                    synced_at TEXT,
                    start_date TEXT,
                    end_date TEXT,
                    is_active INTEGER DEFAULT 1,
                    UNIQUE(campaign_id, group_code)
                )
            """)
            Log.d(TAG, "Upgraded to version 3: Added synced_campaigns table")
        }
        
        // Adds the multi-campaign columns to forms and creates the single-row active_campaign
        // table. A failed ALTER is only logged, so the upgrade carries on to the later blocks.
        if (oldVersion < 4) {
            // Ajouter les colonnes campaign_id et group_code à forms
            try {
                db.execSQL("ALTER TABLE $TABLE_FORMS ADD COLUMN campaign_id INTEGER")
                db.execSQL("ALTER TABLE $TABLE_FORMS ADD COLUMN group_code TEXT")
                db.execSQL("ALTER TABLE $TABLE_FORMS ADD COLUMN downloaded_at TEXT")
            } catch (e: Exception) {
                Log.w(TAG, "Columns might already exist: ${e.message}")
            }
            
            // Ajouter la table active_campaign
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS active_campaign (
                    id INTEGER PRIMARY KEY DEFAULT 1,
                    campaign_id INTEGER,
                    group_code TEXT,
                    campaign_name TEXT
                )
            """)
            
            Log.d(TAG, "Upgraded to version 4: Multi-campaigns support")
        }
        
        // Each column is added in its own try block, so a column that already exists does not stop
        // the others from being added.
        if (oldVersion < 5) {
            // Ajouter les colonnes status et device_info à field_agents
            try {
                db.execSQL("ALTER TABLE $TABLE_FIELD_AGENTS ADD COLUMN status TEXT DEFAULT 'actif'")
            } catch (e: Exception) {
                Log.w(TAG, "Column status might already exist: ${e.message}")
            }
            try {
                db.execSQL("ALTER TABLE $TABLE_FIELD_AGENTS ADD COLUMN device_info TEXT")
            } catch (e: Exception) {
                Log.w(TAG, "Column device_info might already exist: ${e.message}")
            }
            try {
                db.execSQL("ALTER TABLE $TABLE_FIELD_AGENTS ADD COLUMN synchronized_at TEXT")
            } catch (e: Exception) {
                Log.w(TAG, "Column synchronized_at might already exist: ${e.message}")
            }
            Log.d(TAG, "Upgraded to version 5: Added agent status and device columns")
        }
        
        // Applies the version 5 columns again and adds the device and sync-time columns, one ALTER
        // per entry. Each duplicate is only logged, so the loop can run on a field_agents table
        // that already has any subset of these columns.
        if (oldVersion < 6) {
            // ✅ Migration sécurisée: ajouter toutes les colonnes manquantes à field_agents
            val columnsToAdd = listOf(
                "status TEXT DEFAULT 'actif'",
                "device_info TEXT",
                "synchronized_at TEXT",
                "device_id TEXT",
                "device_name TEXT",
                "first_sync_at TEXT",
                "last_sync_at TEXT"
            )
            
            for (column in columnsToAdd) {
                try {
                    // Only the first word of the definition is taken, for the log message. For
                    // example, "device_id TEXT" gives device_id.
                    val columnName = column.split(" ")[0]
                    db.execSQL("ALTER TABLE $TABLE_FIELD_AGENTS ADD COLUMN $column")
                    Log.d(TAG, "Colonne $columnName ajoutée à field_agents")
                } catch (e: Exception) {
                    // La colonne existe déjà, ignorer l'erreur
                    Log.d(TAG, "Colonne existe déjà: ${e.message}")
                }
            }
            Log.d(TAG, "Upgraded to version 6: Complete field_agents columns")
        }
        
        // assignment_status and zone_name are added by separate ALTERs, so one that already exists
        // does not block the other. getForms and the per-campaign form lists read both columns by
        // name.
        if (oldVersion < 7) {
            // Ajouter assignment_status et zone_name à forms
            try {
                db.execSQL("ALTER TABLE $TABLE_FORMS ADD COLUMN assignment_status TEXT")
                Log.d(TAG, "Colonne assignment_status ajoutée à forms")
            } catch (e: Exception) {
                Log.d(TAG, "Colonne assignment_status existe déjà: ${e.message}")
            }
            try {
                db.execSQL("ALTER TABLE $TABLE_FORMS ADD COLUMN zone_name TEXT")
                Log.d(TAG, "Colonne zone_name ajoutée à forms")
            } catch (e: Exception) {
                Log.d(TAG, "Colonne zone_name existe déjà: ${e.message}")
            }
            Log.d(TAG, "Upgraded to version 7: Added assignment_status and zone_name to forms")
        }
        
        // Creates gps_tracking with IF NOT EXISTS. The index statements that follow have no IF NOT
        // EXISTS, so on a file that already has them, CREATE INDEX throws and the catch logs the
        // error.
        if (oldVersion < 8) {
            // Ajouter la table GPS Tracking
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS $TABLE_GPS_TRACKING (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    agent_id INTEGER NOT NULL,
                    latitude REAL NOT NULL,
                    longitude REAL NOT NULL,
                    accuracy REAL,
                    altitude REAL,
                    speed REAL,
                    bearing REAL,
                    timestamp TEXT NOT NULL,
                    activity_type TEXT,
                    is_synced INTEGER DEFAULT 0,
                    synced_at TEXT,
                    FOREIGN KEY(agent_id) REFERENCES field_agents(id)
                )
            """)
            
            // Index pour optimiser les requêtes GPS
            try {
                db.execSQL("CREATE INDEX idx_gps_agent_timestamp ON $TABLE_GPS_TRACKING(agent_id, timestamp)")
                db.execSQL("CREATE INDEX idx_gps_timestamp ON $TABLE_GPS_TRACKING(timestamp)")
                db.execSQL("CREATE INDEX idx_gps_synced ON $TABLE_GPS_TRACKING(is_synced)")
            } catch (e: Exception) {
                Log.d(TAG, "Indexes might already exist: ${e.message}")
            }
            Log.d(TAG, "Upgraded to version 8: Added GPS tracking table")
        }
        
        // getFirstAvailableAgent filters on is_active = 1. Rows that exist before this ALTER read
        // the column's default of 1, so existing agents stay selectable.
        if (oldVersion < 9) {
            // Ajouter is_active à field_agents
            try {
                db.execSQL("ALTER TABLE $TABLE_FIELD_AGENTS ADD COLUMN is_active INTEGER DEFAULT 1")
                Log.d(TAG, "Colonne is_active ajoutée à field_agents")
            } catch (e: Exception) {
                Log.d(TAG, "Colonne is_active existe déjà: ${e.message}")
            }
            Log.d(TAG, "Upgraded to version 9: Added is_active to field_agents")
        }
        
        // The submission readers read agent_name with getColumnIndex, so submissions still load,
        // with a null name, on a file where this column could not be added.
        if (oldVersion < 10) {
            // Ajouter agent_name à submissions
            try {
                db.execSQL("ALTER TABLE $TABLE_SUBMISSIONS ADD COLUMN agent_name TEXT")
                Log.d(TAG, "Colonne agent_name ajoutée à submissions")
            } catch (e: Exception) {
                Log.d(TAG, "Colonne agent_name existe déjà: ${e.message}")
            }
            Log.d(TAG, "Upgraded to version 10: Added agent_name to submissions")
        }
        
        // updateSubmission writes these three columns when it is given a modifiedBy. Rows that
        // exist before the ALTER read is_modified as 0 through its default.
        if (oldVersion < 11) {
            // Ajouter is_modified, modified_by, modified_at à submissions
            try {
                db.execSQL("ALTER TABLE $TABLE_SUBMISSIONS ADD COLUMN is_modified INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE $TABLE_SUBMISSIONS ADD COLUMN modified_by TEXT")
                db.execSQL("ALTER TABLE $TABLE_SUBMISSIONS ADD COLUMN modified_at TEXT")
                Log.d(TAG, "Colonnes is_modified, modified_by, modified_at ajoutées à submissions")
            } catch (e: Exception) {
                Log.d(TAG, "Colonnes de modification existent déjà: ${e.message}")
            }
            Log.d(TAG, "Upgraded to version 11: Added modification tracking to submissions")
        }
        
        // server_id stays NULL until markSubmissionAsSynced or saveServerSubmissions stores the
        // server's id. getModifiedUnsyncedSubmissions returns only rows where it is set.
        if (oldVersion < 12) {
            // Ajouter server_id à submissions pour suivre l'ID sur le serveur
            try {
                db.execSQL("ALTER TABLE $TABLE_SUBMISSIONS ADD COLUMN server_id INTEGER DEFAULT NULL")
                Log.d(TAG, "Colonne server_id ajoutée à submissions")
            } catch (e: Exception) {
                Log.d(TAG, "Colonne server_id existe déjà: ${e.message}")
            }
            Log.d(TAG, "Upgraded to version 12: Added server_id for sync tracking")
        }
        
        // The table and both indexes share one try block that logs with Log.e. A failure is
        // recorded in the log and the upgrade still completes. The indexes use IF NOT EXISTS here,
        // unlike the GPS ones.
        if (oldVersion < 13) {
            // Ajouter la table campaign_zones pour les zones géographiques
            try {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS $TABLE_CAMPAIGN_ZONES (
                        id INTEGER PRIMARY KEY,
                        campaign_id INTEGER NOT NULL,
                        name TEXT NOT NULL,
                        type TEXT NOT NULL,
                        polygon_json TEXT NOT NULL,
                        color TEXT DEFAULT '#3b82f6',
                        fill_opacity REAL DEFAULT 0.15,
                        stroke_width INTEGER DEFAULT 3,
                        validation TEXT DEFAULT 'none',
                        area_sqm REAL DEFAULT 0,
                        synced_at TEXT,
                        UNIQUE(id, campaign_id)
                    )
                """)
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_zones_campaign ON $TABLE_CAMPAIGN_ZONES(campaign_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_zones_type ON $TABLE_CAMPAIGN_ZONES(type)")
                Log.d(TAG, "Table campaign_zones créée avec succès")
            } catch (e: Exception) {
                Log.e(TAG, "Erreur création table campaign_zones: ${e.message}")
            }
            Log.d(TAG, "Upgraded to version 13: Added campaign_zones table for GPS zones")
        }
    }
    
    /**
     * Supprimer TOUTES les tables (pour reset complet)
     */
    private fun dropAllTables(db: SQLiteDatabase) {
        // Drops the same fourteen tables that onCreate creates, each with IF EXISTS so that a
        // partly built file does not make it throw, and their indexes go with them. A table added
        // to onCreate must also be added here, or the next CREATE TABLE for it in resetDatabase
        // fails.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_STRUCTURE")
        db.execSQL("DROP TABLE IF EXISTS campaigns")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CAMPAIGN_SUPERVISORS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SUPERVISORS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_FIELD_AGENTS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_FORMS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SUBMISSIONS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SYNC_METADATA")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CURRENT_USER")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_LOCAL_USERS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SYNCED_CAMPAIGNS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_ACTIVE_CAMPAIGN")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_GPS_TRACKING")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CAMPAIGN_ZONES")
    }
    
    /**
     * Reset complet - supprimer et recréer toutes les tables
     */
    fun resetDatabase() {
        Log.d(TAG, "Deleting all database tables...")
        // Runs on the writable connection without a transaction. Submissions, GPS points and local
        // users are lost along with the synced data, and onCreate seeds the default local user
        // again. The stored version number is not touched.
        val db = writableDatabase
        dropAllTables(db)
        onCreate(db)
        Log.d(TAG, "Database reset complete")
    }
    
    // ✅ Vérifier si l'utilisateur est synchronisé
    fun isUserSynchronized(): Boolean {
        // True as soon as current_user holds any row; saveSyncData and both setCurrentUserAs
        // methods create that row. The check does not look at which role or ids the row carries.
        val cursor = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_CURRENT_USER", null
        )
        val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor.close()
        return count > 0
    }
    
    // ✅ Récupérer les infos de l'utilisateur connecté
    // user_role "supervisor" → SUPERVISOR, toute autre valeur → AGENT
    // agent_id vaut null s'il n'est pas strictement positif
    fun getCurrentUser(): CurrentUserInfo? {
        val db = readableDatabase
        // Reads only the row with id 1, which is the id every writer uses. supervisor_id and
        // campaign_supervisor_id are passed through as stored, so the 0 that setCurrentUserAsAgent
        // writes arrives as 0, not null. A NULL group_code gives a null groupCode.
        val cursor = db.rawQuery("SELECT * FROM $TABLE_CURRENT_USER WHERE id = 1", null)
        
        return if (cursor.moveToFirst()) {
            val roleStr = cursor.getString(cursor.getColumnIndexOrThrow("user_role"))
            val role = if (roleStr == "supervisor") UserRole.SUPERVISOR else UserRole.AGENT
            val agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id"))
            val supervisorId = cursor.getInt(cursor.getColumnIndexOrThrow("supervisor_id"))
            val campaignSupervisorId = cursor.getInt(cursor.getColumnIndexOrThrow("campaign_supervisor_id"))
            val groupCode = cursor.getString(cursor.getColumnIndexOrThrow("group_code"))
            
            cursor.close()
            CurrentUserInfo(
                userRole = role,
                agentId = if (agentId > 0) agentId else null,
                supervisorId = supervisorId,
                campaignSupervisorId = campaignSupervisorId,
                groupCode = groupCode
            )
        } else {
            cursor.close()
            null
        }
    }

    fun saveSyncData(data: SyncResponse, userRole: String, agentId: Int?) {
        // Replaces the single-campaign snapshot with one sync payload inside one transaction. The
        // order is clearAllData, then structure, campaign, group link, supervisor, agents, forms,
        // the current_user row, the last_sync metadata and finally a synced_campaigns entry.
        // userRole is stored as given, and getCurrentUser later maps it to a role.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Clearing inside the transaction is what allows the plain inserts below. structure,
            // campaigns, supervisors and forms are empty again, so their ids cannot collide with
            // rows left by an earlier sync. If a later step throws, these deletes are rolled back
            // too.
            clearAllData(db)

            // Sauvegarder la structure
            val structureValues = ContentValues().apply {
                put("id", data.structure.id)
                put("structure_code", data.structure.structure_code)
                put("organisation", data.structure.organisation)
                put("adresse", data.structure.adresse)
                put("ville", data.structure.ville)
                put("pays", data.structure.pays)
                put("email", data.structure.email)
                put("telephone", data.structure.telephone)
            }
            db.insert("structure", null, structureValues)

            // Sauvegarder la campagne
            val campaignValues = ContentValues().apply {
                put("id", data.campaign.id)
                put("name", data.campaign.name)
                put("description", data.campaign.description)
                put("status", data.campaign.status)
                put("start_date", data.campaign.start_date)
                put("end_date", data.campaign.end_date)
            }
            db.insert("campaigns", null, campaignValues)

            // Sauvegarder le campaign_supervisor
            val cs = data.campaign_supervisor
            val csValues = ContentValues().apply {
                put("id", cs.id)
                put("group_code", cs.group_code)
                put("intervention_zone", cs.intervention_zone)
                // campaign_id is taken from the payload's campaign, not from the supervisor
                // object, so the link points at the campaign inserted just above.
                put("campaign_id", data.campaign.id)
            }
            db.insert("campaign_supervisors", null, csValues)

            // Sauvegarder le superviseur
            val supervisorValues = ContentValues().apply {
                put("id", data.supervisor.id)
                put("name", data.supervisor.name)
                put("phone", data.supervisor.phone)
                put("email", data.supervisor.email)
            }
            db.insert("supervisors", null, supervisorValues)

            // Sauvegarder les agents de terrain
            data.field_agents.forEach { agent ->
                val agentValues = ContentValues().apply {
                    put("id", agent.id)
                    put("first_name", agent.first_name)
                    put("last_name", agent.last_name)
                    put("phone", agent.phone)
                    put("email", agent.email)
                    put("city", agent.city)
                    put("is_synchronized", agent.is_synchronized)
                    put("is_active", agent.is_active)
                    // Toujours mettre un status non-null
                    val agentStatus = agent.agent_status ?: if (agent.is_active == 1) "active" else "inactive"
                    put("status", agentStatus)
                    put("synchronized_at", agent.synchronized_at)
                    put("device_info", agent.device_info)
                }
                // CONFLICT_REPLACE means a payload that lists the same agent id twice keeps the
                // last copy instead of failing.
                db.insertWithOnConflict("field_agents", null, agentValues, SQLiteDatabase.CONFLICT_REPLACE)
            }

            // Sauvegarder les formulaires
            data.forms.forEach { form ->
                val formValues = ContentValues().apply {
                    put("id", form.id)
                    put("campaign_id", data.campaign.id)
                    // Every form is tagged with this payload's campaign id and group code.
                    // getFormsByCampaign, getFormsByGroupCode and the per-group submission counts
                    // filter on these two columns.
                    put("group_code", data.campaign_supervisor.group_code)
                    put("title", form.title)
                    put("description", form.description)
                    put("json_structure", form.json_structure)
                    put("quota", form.quota)
                    put("priority", form.priority)
                    put("instructions", form.instructions)
                    put("start_date", form.start_date)
                    put("end_date", form.end_date)
                    put("assignment_status", form.assignment_status)
                    put("zone_name", form.zone_name)
                }
                // This is a plain insert. If two forms in one payload share an id,
                // SQLiteDatabase.insert returns -1 for the second one and the first copy stays.
                db.insert("forms", null, formValues)
            }

            // IMPORTANT: Définir l'utilisateur courant
            val userValues = ContentValues().apply {
                put("id", 1)
                put("user_role", userRole)
                // A null agentId is stored as 0. getCurrentUser turns any non-positive agent_id
                // back into null, so getCurrentAgent then finds no agent for this session.
                put("agent_id", agentId ?: 0)
                put("supervisor_id", data.supervisor.id)
                put("campaign_supervisor_id", data.campaign_supervisor.id)
                put("group_code", data.campaign_supervisor.group_code)
                // synced_at here is epoch milliseconds as text, while the
                // synced_campaigns.synced_at written below uses the yyyy-MM-dd HH:mm:ss form. The
                // two values cannot be compared.
                put("synced_at", System.currentTimeMillis().toString())
            }
            db.insert("current_user", null, userValues)

            // Sauvegarder les métadonnées
            val metaValues = ContentValues().apply {
                put("meta_key", "last_sync")
                put("meta_value", System.currentTimeMillis().toString())
                put("updated_at", java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            }
            db.insert("sync_metadata", null, metaValues)

            // Sauvegarder dans synced_campaigns
            val syncedCampaignValues = ContentValues().apply {
                put("campaign_id", data.campaign.id)
                put("campaign_name", data.campaign.name)
                put("campaign_status", data.campaign.status)
                put("group_code", data.campaign_supervisor.group_code)
                put("intervention_zone", data.campaign_supervisor.intervention_zone)
                put("campaign_supervisor_id", data.campaign_supervisor.id)
                put("supervisor_id", data.supervisor.id)
                put("supervisor_name", data.supervisor.name)
                put("forms_count", data.forms.size)
                put("agents_count", data.field_agents.size)
                put("synced_at", java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
                put("start_date", data.campaign.start_date)
                put("end_date", data.campaign.end_date)
                put("is_active", 1)
            }
            // REPLACE works on UNIQUE(campaign_id, group_code). Syncing the same campaign and
            // group again deletes the old row and inserts a new one with a fresh id and the new
            // counts. clearAllData does not empty synced_campaigns, so entries for other groups
            // remain.
            db.insertWithOnConflict("synced_campaigns", null, syncedCampaignValues, SQLiteDatabase.CONFLICT_REPLACE)

            db.setTransactionSuccessful()
            android.util.Log.d(TAG, "Sync data saved successfully")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error saving sync data", e)
            // The exception is rethrown, and the finally block still ends the transaction without
            // success. Every step is rolled back, including the deletes done by clearAllData.
            throw e
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Empties the tables that hold one campaign's snapshot, plus the session row. submissions,
     * synced_campaigns, active_campaign, local_users, gps_tracking and campaign_zones are left
     * alone, so collected data and the list of synced campaigns survive a new sync.
     */
    private fun clearAllData(db: SQLiteDatabase) {
        db.delete("structure", null, null)
        db.delete("campaigns", null, null)
        db.delete("campaign_supervisors", null, null)
        db.delete("supervisors", null, null)
        db.delete("field_agents", null, null)
        db.delete("forms", null, null)
        db.delete("sync_metadata", null, null)
        db.delete("current_user", null, null)
    }

    fun saveFieldAgents(agents: List<FieldAgent>): Int {
        // Upserts agents by id in one transaction and returns how many writes produced a row id.
        // If an exception is thrown, it is logged and every agent is written again with only the
        // core columns; an exception in that second pass is only logged.
        val db = writableDatabase
        var savedCount = 0

        db.beginTransaction()
        try {
            agents.forEach { agent ->
                val values = ContentValues().apply {
                    put("id", agent.id)
                    put("first_name", agent.first_name)
                    put("last_name", agent.last_name)
                    put("phone", agent.phone)
                    put("email", agent.email)
                    put("city", agent.city)
                    put("is_synchronized", agent.is_synchronized)
                    put("is_active", agent.is_active)

                    try {
                        // A null synchronized_at or device_info is left out of the row rather than
                        // written. Because CONFLICT_REPLACE rewrites the whole row, the column
                        // then falls back to its schema default, which is NULL for both.
                        agent.synchronized_at?.let { put("synchronized_at", it) }
                        agent.device_info?.let { put("device_info", it) }
                        // Toujours un status par défaut
                        put("status", agent.agent_status ?: if (agent.is_active == 1) "active" else "inactive")
                    } catch (e: Exception) {
                        android.util.Log.w(TAG, "Colonnes optionnelles non disponibles: ${e.message}")
                    }
                }

                // CONFLICT_REPLACE turns an existing id into a full rewrite of that row, so
                // columns not set here, such as device_id or last_sync_at, are reset. Only a
                // failed insert, which returns -1, is left out of savedCount.
                val result = db.insertWithOnConflict("field_agents", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                if (result != -1L) {
                    savedCount++
                }
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Erreur lors de la sauvegarde des agents: ${e.message}")
            savedCount = 0

            // The fallback writes every agent again with only the core columns. It runs inside the
            // same open transaction, and savedCount restarts from zero for it.
            try {
                agents.forEach { agent ->
                    val basicValues = ContentValues().apply {
                        put("id", agent.id)
                        put("first_name", agent.first_name)
                        put("last_name", agent.last_name)
                        put("phone", agent.phone)
                        put("email", agent.email)
                        put("city", agent.city)
                        put("is_synchronized", agent.is_synchronized)
                        put("is_active", agent.is_active)
                    }

                    val result = db.insertWithOnConflict("field_agents", null, basicValues, SQLiteDatabase.CONFLICT_REPLACE)
                    if (result != -1L) {
                        savedCount++
                    }
                }
                // Marking success here commits the writes made by the fallback pass. Without this
                // call, endTransaction would roll them back.
                db.setTransactionSuccessful()
            } catch (e2: Exception) {
                android.util.Log.e(TAG, "Erreur critique lors de la sauvegarde des agents: ${e2.message}")
            }
        } finally {
            db.endTransaction()
        }

        android.util.Log.d(TAG, "$savedCount agents sauvegardés")
        return savedCount
    }

    fun getAgentName(agentId: Int): String? {
        // A non-positive id, which is how an unset agent is stored, returns null without running a
        // query. A missing first or last name counts as empty and the result is trimmed. Only a
        // first name gives that name alone, and two missing names give null.
        if (agentId <= 0) return null
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT first_name, last_name FROM field_agents WHERE id = ?", arrayOf(agentId.toString()))
        var name: String? = null
        if (cursor.moveToFirst()) {
            val firstName = cursor.getString(0) ?: ""
            val lastName = cursor.getString(1) ?: ""
            name = "$firstName $lastName".trim().ifEmpty { null }
        }
        cursor.close()
        return name
    }

    fun setCurrentUserAsAgent(agentId: Int, agentName: String, groupCode: String) {
        val db = writableDatabase
        // Deleting and then inserting keeps exactly one current_user row, with id 1. The
        // supervisor ids are stored as 0, and agentName is only logged. The two steps are not in a
        // transaction, so a failed insert leaves no current user.
        db.delete("current_user", null, null)

        val values = ContentValues().apply {
            put("id", 1)
            put("user_role", "agent")
            put("agent_id", agentId)
            put("supervisor_id", 0)
            put("campaign_supervisor_id", 0)
            put("group_code", groupCode)
            put("synced_at", System.currentTimeMillis().toString())
        }

        db.insert("current_user", null, values)
        android.util.Log.d(TAG, "Utilisateur défini comme agent: $agentName (ID: $agentId)")
    }

    fun setCurrentUserAsSupervisor(supervisorId: Int, supervisorName: String, groupCode: String) {
        val db = writableDatabase
        // Works like setCurrentUserAsAgent with the roles swapped. agent_id 0 reads back as a null
        // agentId, so getCurrentAgent returns null, and hasAgentWriteAccess grants access because
        // a current user exists.
        db.delete("current_user", null, null)

        val values = ContentValues().apply {
            put("id", 1)
            put("user_role", "supervisor")
            put("agent_id", 0)
            put("supervisor_id", supervisorId)
            put("campaign_supervisor_id", 0)
            put("group_code", groupCode)
            put("synced_at", System.currentTimeMillis().toString())
        }

        db.insert("current_user", null, values)
        android.util.Log.d(TAG, "Utilisateur défini comme superviseur: $supervisorName (ID: $supervisorId)")
    }

    fun getCampaign(): Campaign? {
        // Maps the row onto Campaign with by-name lookups, so a column absent from the table makes
        // getColumnIndexOrThrow throw.
        val db = readableDatabase
        // saveSyncedCampaign keeps a row per campaign, so with several campaigns the first row need
        // not be the active one (see getActiveCampaign).
        val cursor = db.rawQuery("SELECT * FROM campaigns LIMIT 1", null)
        return if (cursor.moveToFirst()) {
            Campaign(
                id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                description = cursor.getString(cursor.getColumnIndexOrThrow("description")),
                status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
                start_date = cursor.getString(cursor.getColumnIndexOrThrow("start_date")),
                end_date = cursor.getString(cursor.getColumnIndexOrThrow("end_date"))
            ).also { cursor.close() }
        } else {
            cursor.close()
            null
        }
    }

    fun getForms(): List<Form> {
        // Returns every stored form, whatever its campaign or group. campaign_id, group_code and
        // downloaded_at are not part of the result. quota is checked with isNull, so a NULL quota
        // stays null.
        val forms = mutableListOf<Form>()
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM forms", null)

        while (cursor.moveToNext()) {
            forms.add(
                Form(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    title = cursor.getString(cursor.getColumnIndexOrThrow("title")),
                    description = cursor.getString(cursor.getColumnIndexOrThrow("description")),
                    json_structure = cursor.getString(cursor.getColumnIndexOrThrow("json_structure")),
                    quota = if (cursor.isNull(cursor.getColumnIndexOrThrow("quota"))) null else cursor.getInt(cursor.getColumnIndexOrThrow("quota")),
                    priority = cursor.getString(cursor.getColumnIndexOrThrow("priority")),
                    instructions = cursor.getString(cursor.getColumnIndexOrThrow("instructions")),
                    start_date = cursor.getString(cursor.getColumnIndexOrThrow("start_date")),
                    end_date = cursor.getString(cursor.getColumnIndexOrThrow("end_date")),
                    assignment_status = cursor.getString(cursor.getColumnIndexOrThrow("assignment_status")),
                    zone_name = cursor.getString(cursor.getColumnIndexOrThrow("zone_name"))
                )
            )
        }
        cursor.close()
        return forms
    }

    // Gestion des campagnes et formulaires
    fun saveOrUpdateForms(forms: List<Form>, groupCode: String? = null, campaignId: Int? = null): Int {
        // Upserts forms for one group by id in one transaction. It returns how many writes
        // succeeded, or 0 if anything threw. An explicit campaignId wins; otherwise the campaign
        // id is looked up by groupCode. A null groupCode leaves both tagging columns NULL.
        val db = writableDatabase
        var savedCount = 0
        val formsCampaignId = campaignId ?: getCampaignIdForGroupCode(groupCode)

        db.beginTransaction()
        try {
            forms.forEach { form ->
                val values = ContentValues().apply {
                    put("id", form.id)
                    put("campaign_id", formsCampaignId)
                    put("group_code", groupCode)
                    put("title", form.title)
                    put("description", form.description)
                    put("json_structure", form.json_structure)
                    put("quota", form.quota)
                    put("priority", form.priority)
                    put("instructions", form.instructions)
                    put("start_date", form.start_date)
                    put("end_date", form.end_date)
                    put("assignment_status", form.assignment_status)
                    put("zone_name", form.zone_name)
                }

                // CONFLICT_REPLACE deletes the existing row before inserting. downloaded_at is
                // therefore reset to CURRENT_TIMESTAMP on every save, and a form id saved earlier
                // for another group moves to this group.
                val result = db.insertWithOnConflict(
                    "forms",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE // ← Remplace automatiquement si conflit
                )

                if (result != -1L) {
                    savedCount++
                    Log.d(TAG, "Formulaire sauvegardé/mis à jour: ${form.id} - ${form.title} (groupe: $groupCode)")
                } else {
                    Log.e(TAG, "Erreur sauvegarde formulaire: ${form.id} - ${form.title}")
                }
            }
            db.setTransactionSuccessful()
            Log.d(TAG, "Total formulaires sauvegardés: $savedCount/${forms.size} pour groupe $groupCode")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la sauvegarde des formulaires", e)
            // An exception rolls back every form in the batch, so 0 is returned rather than the
            // partial count.
            savedCount = 0
        } finally {
            db.endTransaction()
        }

        return savedCount
    }

    /**
     * Sauvegarde les formulaires sélectionnés par l'utilisateur
     */
    fun saveOrUpdateSelectedForms(formInfos: List<FormDownloadInfo>, groupCode: String): Int {
        // Writes the forms the user picked on the download screen for one group, in one
        // transaction: rows that exist are updated, and the rest are inserted. FormDownloadInfo
        // supplies only the header fields and the structure, so new rows get NULL for the other
        // columns. The campaign id is resolved once, before the loop.
        val db = writableDatabase
        var savedCount = 0
        val campaignId = getCampaignIdForGroupCode(groupCode)

        db.beginTransaction()
        try {
            formInfos.forEach { formInfo ->
                val values = ContentValues().apply {
                    put("id", formInfo.id)
                    put("campaign_id", campaignId)
                    put("group_code", groupCode)
                    put("title", formInfo.name)
                    put("description", formInfo.description)
                    put("json_structure", formInfo.jsonStructure)
                    put("quota", formInfo.quota)
                    put("priority", formInfo.priority)
                }

                // 🔄 An existing row is updated in place, so the columns not set here (instructions,
                // dates, assignment status, zone) keep their values. A new form is inserted.
                val updatedRows = db.update("forms", values, "id = ?", arrayOf(formInfo.id.toString()))
                // The update count stands in for a row id, so any positive count counts as a save,
                // and only the insert path can give -1. For example, an existing form updates 1
                // row and result is 1.
                val result = if (updatedRows > 0) updatedRows.toLong() else db.insertWithOnConflict(
                    "forms",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )

                // isAlreadyDownloaded only chooses the wording of the log message. Whether the row
                // was updated or inserted depends on the update count above.
                if (result != -1L) {
                    savedCount++
                    val action = if (formInfo.isAlreadyDownloaded) "mis à jour" else "téléchargé"
                    Log.d(TAG, "Formulaire $action: ${formInfo.id} - ${formInfo.name}")
                } else {
                    Log.e(TAG, "Erreur sauvegarde formulaire: ${formInfo.id} - ${formInfo.name}")
                }
            }
            db.setTransactionSuccessful()
            Log.d(TAG, "Total formulaires sauvegardés: $savedCount/${formInfos.size} pour groupe $groupCode")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la sauvegarde des formulaires sélectionnés", e)
        } finally {
            db.endTransaction()
        }

        return savedCount
    }

    /**
     * campaign_id of the synced campaign with this group code, so that forms saved from the
     * download screens are still counted by getSubmissionCountForCampaign. Null when none.
     */
    private fun getCampaignIdForGroupCode(groupCode: String?): Int? {
        if (groupCode == null) return null
        // When a group has several synced campaigns, the newest synced_at wins. synced_at is
        // stored as yyyy-MM-dd HH:mm:ss, so text order is time order: on the same day, a row
        // synced at 09:05 sorts after one synced at 08:59.
        val cursor = readableDatabase.rawQuery(
            "SELECT campaign_id FROM synced_campaigns WHERE group_code = ? ORDER BY synced_at DESC LIMIT 1",
            arrayOf(groupCode)
        )
        val campaignId = if (cursor.moveToFirst()) cursor.getInt(0) else null
        cursor.close()
        return campaignId
    }

    fun getSupervisor(id: Int? = null): Supervisor? {
        // With an id, returns that supervisor or null. Without an id, returns the first row SQLite
        // yields. After saveSyncData that is the only row, but after several saveSyncedCampaign
        // calls it may be any of them.
        val db = readableDatabase
        val cursor = if (id != null) db.rawQuery("SELECT * FROM supervisors WHERE id = ?", arrayOf(id.toString()))
            else db.rawQuery("SELECT * FROM supervisors LIMIT 1", null)
        return if (cursor.moveToFirst()) {
            Supervisor(
                id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                phone = cursor.getString(cursor.getColumnIndexOrThrow("phone")),
                email = cursor.getString(cursor.getColumnIndexOrThrow("email"))
            ).also { cursor.close() }
        } else {
            cursor.close()
            null
        }
    }

    fun getCurrentAgent(): FieldAgent? {
        // Resolves the session's agent row. No current user, a supervisor role, an agent id of 0,
        // or an agent id with no field_agents row all give null.
        val currentUser = getCurrentUser()

        if (currentUser == null) {
            return null
        }

        // Seul un utilisateur de rôle agent avec un identifiant d'agent a un agent associé
        if (currentUser.userRole == UserRole.AGENT && currentUser.agentId != null) {
            val db = readableDatabase
            val cursor = db.rawQuery("SELECT * FROM field_agents WHERE id = ?",
                arrayOf(currentUser.agentId.toString()))

            return if (cursor.moveToFirst()) {
                // is_active falls back to 1, the column's default, when the column cannot be read.
                FieldAgent(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    first_name = cursor.getString(cursor.getColumnIndexOrThrow("first_name")),
                    last_name = cursor.getString(cursor.getColumnIndexOrThrow("last_name")),
                    phone = cursor.getString(cursor.getColumnIndexOrThrow("phone")),
                    email = cursor.getString(cursor.getColumnIndexOrThrow("email")),
                    city = cursor.getString(cursor.getColumnIndexOrThrow("city")),
                    is_synchronized = cursor.getInt(cursor.getColumnIndexOrThrow("is_synchronized")),
                    is_active = try { cursor.getInt(cursor.getColumnIndexOrThrow("is_active")) } catch (e: Exception) { 1 }
                ).also { cursor.close() }
            } else {
                cursor.close()
                null
            }
        }

        return null
    }

    fun hasAnyAgent(): Boolean {
        // Counts all agents, active or not.
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT COUNT(*) FROM field_agents", null)
        val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor.close()
        return count > 0
    }

    fun getFirstAvailableAgent(): FieldAgent? {
        val db = readableDatabase
        // Only active agents qualify. ORDER BY is_synchronized DESC puts agents with 1 before
        // those with 0, and among agents with equal values, the order SQLite returns decides.
        val cursor = db.rawQuery("SELECT * FROM field_agents WHERE is_active = 1 ORDER BY is_synchronized DESC LIMIT 1", null)

        return if (cursor.moveToFirst()) {
            FieldAgent(
                id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                first_name = cursor.getString(cursor.getColumnIndexOrThrow("first_name")),
                last_name = cursor.getString(cursor.getColumnIndexOrThrow("last_name")),
                phone = cursor.getString(cursor.getColumnIndexOrThrow("phone")),
                email = cursor.getString(cursor.getColumnIndexOrThrow("email")),
                city = cursor.getString(cursor.getColumnIndexOrThrow("city")),
                is_synchronized = cursor.getInt(cursor.getColumnIndexOrThrow("is_synchronized")),
                is_active = try { cursor.getInt(cursor.getColumnIndexOrThrow("is_active")) } catch (e: Exception) { 1 }
            ).also { cursor.close() }
        } else {
            cursor.close()
            null
        }
    }

    // Méthodes de statistiques
    fun getUnsyncedSubmissionsCount(): Int {
        val db = readableDatabase
        // Pending means finished and not yet sent. Drafts are excluded even when their is_synced
        // is 0.
        val cursor = db.rawQuery("SELECT COUNT(*) FROM submissions WHERE is_synced = 0 AND is_draft = 0", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    fun getDraftsCount(): Int {
        val db = readableDatabase
        // Counts drafts whatever their is_synced value.
        val cursor = db.rawQuery("SELECT COUNT(*) FROM submissions WHERE is_draft = 1", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    fun getSyncedSubmissionsCount(): Int {
        val db = readableDatabase
        // Counts every row with is_synced = 1, drafts included. Rows imported by
        // saveServerSubmissions are counted here.
        val cursor = db.rawQuery("SELECT COUNT(*) FROM submissions WHERE is_synced = 1", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    fun getSubmissionCountForCampaign(campaignId: Int): Int {
        val db = readableDatabase
        // A submission is tied to a campaign only through its form. A submission whose form_id has
        // no forms row, or whose form has a NULL campaign_id, is not counted.
        val cursor = db.rawQuery(
            """
            SELECT COUNT(*) FROM submissions s
            INNER JOIN forms f ON s.form_id = f.id
            WHERE f.campaign_id = ?
            """.trimIndent(),
            arrayOf(campaignId.toString())
        )
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    // Agents
    fun updateAgentSyncStatus(agentId: Int, isSynchronized: Boolean, deviceInfo: String? = null, synchronizedAt: String? = null): Boolean {
        // Returns true when a field_agents row with this id was changed. A null deviceInfo or
        // synchronizedAt leaves that column as it was instead of clearing it. SQLite errors are
        // logged and reported as false.
        val db = writableDatabase

        return try {
            val values = ContentValues().apply {
                put("is_synchronized", if (isSynchronized) 1 else 0)
                deviceInfo?.let { put("device_info", it) }
                synchronizedAt?.let { put("synchronized_at", it) }
            }

            val rowsUpdated = db.update(
                "field_agents",
                values,
                "id = ?",
                arrayOf(agentId.toString())
            )

            Log.d(TAG, "Agent $agentId sync status updated: is_synchronized=$isSynchronized, rows=$rowsUpdated")
            rowsUpdated > 0
        } catch (e: Exception) {
            Log.e(TAG, "Error updating agent sync status", e)
            false
        }
    }

    // 🗑️ FONCTIONS SUPPRESSION SOUMISSIONS
    fun deleteSubmission(submissionId: Long): Boolean {
        val db = writableDatabase
        // Returns false when no row has this id, which includes an id that was already deleted.
        val rows = db.delete("submissions", "id = ?", arrayOf(submissionId.toString()))
        return rows > 0
    }

    fun deleteSubmissions(submissionIds: List<Long>): Int {
        // An empty list returns 0 before the database is opened.
        if (submissionIds.isEmpty()) return 0

        val db = writableDatabase
        var deletedCount = 0

        db.beginTransaction()
        try {
            // Each id is deleted on its own. A duplicate id removes nothing the second time, so it
            // adds nothing to deletedCount. For example, [4, 4, 9] with both rows present gives 2.
            submissionIds.forEach { id ->
                val rows = db.delete("submissions", "id = ?", arrayOf(id.toString()))
                if (rows > 0) deletedCount++
            }
            db.setTransactionSuccessful()
            android.util.Log.d(TAG, "$deletedCount soumissions supprimées")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Erreur suppression soumissions: ${e.message}", e)
        } finally {
            db.endTransaction()
        }

        return deletedCount
    }

    fun deleteSyncedSubmissions(): Int {
        val db = writableDatabase
        // Removes only rows with is_synced = 1, so pending submissions and unsynced drafts stay.
        val rows = db.delete("submissions", "is_synced = 1", null)
        android.util.Log.d(TAG, "$rows soumissions synchronisées supprimées")
        return rows
    }

    fun deleteAllSubmissions(): Int {
        val db = writableDatabase
        // A null where clause deletes every row, and the method returns how many were removed.
        // AUTOINCREMENT keeps later ids above the ones removed.
        val rows = db.delete("submissions", null, null)
        android.util.Log.d(TAG, "Table submissions vidée: $rows entrées supprimées")
        return rows
    }

    // 🔐 VÉRIFICATION AUTHENTIFICATION
    fun verifyLogin(login: String, password: String): Boolean {
        return try {
            val db = readableDatabase
            // Matches the login and password exactly as stored, and only for rows with is_active =
            // 1. Any SQLite error counts as a failed login.
            val cursor = db.rawQuery(
                "SELECT COUNT(*) FROM local_users WHERE login = ? AND password = ? AND is_active = 1",
                arrayOf(login, password)
            )

            val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()

            count > 0
        } catch (e: Exception) {
            Log.e(TAG, "Error verifying login: ${e.message}")
            false
        }
    }

    fun verifyAgentLogin(login: String, password: String): Boolean {
        // 1. Vérifier dans la base de données locale (table local_users)
        if (verifyLogin(login, password)) {
            return true
        }

        // 2. Sinon, vérifier avec les données connues de l'utilisateur actuel
        val currentUser = getCurrentUser()
        if (currentUser == null) {
            return false
        }

        // 3. Vérifier si l'utilisateur connecté correspond aux données fournies
        val agent = getCurrentAgent()
        // getSupervisor() without an id reads the first supervisors row, not the row named by
        // current_user.supervisor_id.
        val supervisor = getSupervisor()

        // Agent values come first, and each one falls back on its own. An agent with no phone but
        // with an email takes the supervisor's phone. Empty strings remain when neither has a
        // value.
        val userPhone = agent?.phone ?: supervisor?.phone ?: ""
        val userEmail = agent?.email ?: supervisor?.email ?: ""

        // Vérification avec différents formats
        val phoneMatch = login.equals(userPhone, ignoreCase = true)
        val emailMatch = login.equals(userEmail, ignoreCase = true)
        // A login may also equal the last 8 characters of the phone. For example, a 10-character
        // phone matches a login made of its final 8 characters. Phones shorter than 8 characters
        // skip this test.
        val last8Match = userPhone.length >= 8 && login == userPhone.takeLast(8)

        if (phoneMatch || emailMatch || last8Match) {
            // Vérifier le mot de passe
            val acceptedPasswords = mutableListOf<String>()

            // Mot de passe par défaut pour tous
            acceptedPasswords.add("1234")

            // Numéro complet comme mot de passe
            if (userPhone.isNotEmpty()) {
                acceptedPasswords.add(userPhone)
            }

            // Derniers 4 chiffres du téléphone
            if (userPhone.length >= 4) {
                acceptedPasswords.add(userPhone.takeLast(4))
            }

            // Derniers 8 chiffres du téléphone
            if (userPhone.length >= 8) {
                acceptedPasswords.add(userPhone.takeLast(8))
            }

            return acceptedPasswords.contains(password)
        }

        return false
    }

    fun addLocalUser(login: String, password: String, displayName: String, role: String): Long {
        // Returns the new row id, or -1 from insert when the login already exists, because login
        // is UNIQUE. is_active and created_at come from the column defaults.
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_LOGIN, login)
            put(COL_PASSWORD, password)
            put(COL_DISPLAY_NAME, displayName)
            put(COL_ROLE, role)
        }
        return db.insert(TABLE_LOCAL_USERS, null, values)
    }

    fun updatePassword(login: String, newPassword: String): Boolean {
        // Returns false when no user has this login. is_active is not checked.
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_PASSWORD, newPassword)
        }
        val rows = db.update(TABLE_LOCAL_USERS, values, "$COL_LOGIN = ?", arrayOf(login))
        return rows > 0
    }

    fun ensureDefaultUser() {
        // Creates local_users if it does not exist, then adds the admin login only when no row
        // with that login exists. An existing admin row, including any later password change, is
        // left untouched. Errors are logged, not thrown.
        val db = this.writableDatabase

        try {
            // Créer la table si elle n'existe pas
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS $TABLE_LOCAL_USERS (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    $COL_LOGIN TEXT UNIQUE NOT NULL,
                    $COL_PASSWORD TEXT NOT NULL,
                    $COL_DISPLAY_NAME TEXT,
                    $COL_ROLE TEXT DEFAULT 'user',
                    $COL_IS_ACTIVE INTEGER DEFAULT 1,
                    $COL_CREATED_AT TEXT DEFAULT CURRENT_TIMESTAMP
                )
            """)

            // Vérifier si l'utilisateur admin existe
            val cursor = db.rawQuery(
                "SELECT COUNT(*) FROM $TABLE_LOCAL_USERS WHERE $COL_LOGIN = 'admin'",
                null
            )
            var count = 0
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0)
            }
            cursor.close()

            if (count == 0) {
                // Insérer l'utilisateur par défaut
                db.execSQL("""
                    INSERT OR IGNORE INTO $TABLE_LOCAL_USERS ($COL_LOGIN, $COL_PASSWORD, $COL_DISPLAY_NAME, $COL_ROLE) 
                    VALUES ('admin', '1234', 'Administrateur', 'admin')
                """)
                Log.d(TAG, "Default admin user created")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error ensuring default user: ${e.message}")
        }
    }
    fun saveSyncedCampaign(data: SyncResponse) {
        // Adds or refreshes one campaign for one group without clearing the others, so the device
        // can hold several campaigns. Every write uses CONFLICT_REPLACE inside one transaction,
        // which is rolled back and rethrown on error. Unlike saveSyncData, it writes no field
        // agents, current_user or sync_metadata, although agents_count still records the size of
        // the payload's agent list.
        val db = this.writableDatabase
        db.beginTransaction()

        try {
            // Sauvegarder le superviseur
            val supervisorValues = ContentValues().apply {
                put("id", data.supervisor.id)
                put(COL_NAME, data.supervisor.name)
                put(COL_PHONE, data.supervisor.phone)
                put(COL_EMAIL, data.supervisor.email)
            }
            db.insertWithOnConflict(TABLE_SUPERVISORS, null, supervisorValues, SQLiteDatabase.CONFLICT_REPLACE)

            Log.d(TAG, "Superviseur sauvegardé: ${data.supervisor.name} (ID: ${data.supervisor.id})")

            // Sauvegarder la campagne principale
            val campaignValues = ContentValues().apply {
                put("id", data.campaign.id)
                put(COL_NAME, data.campaign.name)
                put(COL_DESCRIPTION, data.campaign.description)
                put(COL_STATUS, data.campaign.status)
                put(COL_START_DATE, data.campaign.start_date)
                put(COL_END_DATE, data.campaign.end_date)
            }
            db.insertWithOnConflict(TABLE_CAMPAIGNS, null, campaignValues, SQLiteDatabase.CONFLICT_REPLACE)

            // Sauvegarder la relation campaign-supervisor
            val campaignSupervisorValues = ContentValues().apply {
                put("id", data.campaign_supervisor.id)
                put(COL_GROUP_CODE, data.campaign_supervisor.group_code)
                put(COL_INTERVENTION_ZONE, data.campaign_supervisor.intervention_zone)
                put(COL_CAMPAIGN_ID, data.campaign.id)
            }
            db.insertWithOnConflict(TABLE_CAMPAIGN_SUPERVISORS, null, campaignSupervisorValues, SQLiteDatabase.CONFLICT_REPLACE)

            // Sauvegarder la structure
            if (data.structure.id > 0) {
                // A structure id of 0 or less counts as absent. The write is skipped and any
                // stored structure stays as it is.
                val structureValues = ContentValues().apply {
                    put("id", data.structure.id)
                    put(COL_STRUCTURE_CODE, data.structure.structure_code)
                    put(COL_ORGANIZATION, data.structure.organisation)
                    put(COL_ADDRESS, data.structure.adresse)
                    put(COL_STRUCTURE_CITY, data.structure.ville)
                    put(COL_COUNTRY, data.structure.pays)
                    put(COL_EMAIL, data.structure.email)
                    put(COL_TELEPHONE, data.structure.telephone)
                }
                db.insertWithOnConflict(TABLE_STRUCTURE, null, structureValues, SQLiteDatabase.CONFLICT_REPLACE)
            }

            // Sauvegarder la campagne synchronisée
            val syncedCampaignValues = ContentValues().apply {
                put(COL_CAMPAIGN_ID, data.campaign.id)
                put(COL_CAMPAIGN_NAME, data.campaign.name)
                put(COL_CAMPAIGN_STATUS, data.campaign.status)
                put(COL_GROUP_CODE, data.campaign_supervisor.group_code)
                put(COL_INTERVENTION_ZONE, data.campaign_supervisor.intervention_zone)
                put(COL_CAMPAIGN_SUPERVISOR_ID, data.campaign_supervisor.id)
                put(COL_SUPERVISOR_ID, data.supervisor.id)
                put(COL_SUPERVISOR_NAME, data.supervisor.name)
                put(COL_FORMS_COUNT, data.forms.size)
                put(COL_AGENTS_COUNT, data.field_agents.size)
                put(COL_SYNCED_AT, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
                put(COL_START_DATE, data.campaign.start_date)
                put(COL_END_DATE, data.campaign.end_date)
                put(COL_IS_ACTIVE, 1)
            }
            // Replacing on (campaign_id, group_code) gives the row a new AUTOINCREMENT id and
            // resets is_active to 1. A campaign that updateCampaignStatus set inactive therefore
            // becomes active again when it is synced again.
            db.insertWithOnConflict(TABLE_SYNCED_CAMPAIGNS, null, syncedCampaignValues, SQLiteDatabase.CONFLICT_REPLACE)

            // Sauvegarder les formulaires
            for (form in data.forms) {
                val formValues = ContentValues().apply {
                    put("id", form.id)
                    put(COL_CAMPAIGN_ID, data.campaign.id)
                    put(COL_GROUP_CODE, data.campaign_supervisor.group_code)
                    put(COL_TITLE, form.title)
                    put(COL_DESCRIPTION, form.description)
                    put(COL_JSON_STRUCTURE, form.json_structure)
                    put(COL_QUOTA, form.quota)
                    put(COL_PRIORITY, form.priority)
                    put(COL_INSTRUCTIONS, form.instructions)
                    put(COL_START_DATE, form.start_date)
                    put(COL_END_DATE, form.end_date)
                    put(COL_ASSIGNMENT_STATUS, form.assignment_status)
                    put(COL_ZONE_NAME, form.zone_name)
                }
                // Forms are replaced by id, so a form id saved earlier by another group moves to
                // this campaign and group.
                db.insertWithOnConflict(TABLE_FORMS, null, formValues, SQLiteDatabase.CONFLICT_REPLACE)
            }

            db.setTransactionSuccessful()
            Log.d(TAG, "Synced campaign saved: ${data.campaign.name} (${data.campaign_supervisor.group_code}) with ${data.forms.size} forms")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving synced campaign", e)
            throw e
        } finally {
            db.endTransaction()
        }
    }

    fun getSyncedCampaigns(): List<SyncedCampaign> {
        val campaigns = mutableListOf<SyncedCampaign>()
        val db = this.readableDatabase
        // Returns only active entries, newest synced_at first, so a caller that takes first() gets
        // the most recently synced active campaign. Inactive rows stay in the table and still
        // count for campaignExists.
        val cursor = db.rawQuery("SELECT * FROM $TABLE_SYNCED_CAMPAIGNS WHERE $COL_IS_ACTIVE = 1 ORDER BY $COL_SYNCED_AT DESC", null)

        while (cursor.moveToNext()) {
            campaigns.add(SyncedCampaign(
                id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                campaignId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_CAMPAIGN_ID)),
                campaignName = cursor.getString(cursor.getColumnIndexOrThrow(COL_CAMPAIGN_NAME)),
                campaignStatus = cursor.getString(cursor.getColumnIndexOrThrow(COL_CAMPAIGN_STATUS)),
                groupCode = cursor.getString(cursor.getColumnIndexOrThrow(COL_GROUP_CODE)),
                interventionZone = cursor.getString(cursor.getColumnIndexOrThrow(COL_INTERVENTION_ZONE)),
                campaignSupervisorId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_CAMPAIGN_SUPERVISOR_ID)),
                supervisorId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SUPERVISOR_ID)),
                supervisorName = cursor.getString(cursor.getColumnIndexOrThrow(COL_SUPERVISOR_NAME)),
                formsCount = cursor.getInt(cursor.getColumnIndexOrThrow(COL_FORMS_COUNT)),
                agentsCount = cursor.getInt(cursor.getColumnIndexOrThrow(COL_AGENTS_COUNT)),
                syncedAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_SYNCED_AT)),
                startDate = cursor.getString(cursor.getColumnIndexOrThrow(COL_START_DATE)),
                endDate = cursor.getString(cursor.getColumnIndexOrThrow(COL_END_DATE)),
                isActive = cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_ACTIVE)) == 1
            ))
        }
        cursor.close()
        return campaigns
    }

    fun getSyncedCampaignsCount(): Int {
        val db = this.readableDatabase
        // Counts the same active rows that getSyncedCampaigns returns.
        val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_SYNCED_CAMPAIGNS WHERE $COL_IS_ACTIVE = 1", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    fun removeSyncedCampaign(campaignId: Int, groupCode: String): Boolean {
        val db = this.writableDatabase
        // Deletes only the synced_campaigns entry for this pair. Its forms, zones and submissions
        // stay in their tables.
        val rows = db.delete(
            TABLE_SYNCED_CAMPAIGNS,
            "$COL_CAMPAIGN_ID = ? AND $COL_GROUP_CODE = ?",
            arrayOf(campaignId.toString(), groupCode)
        )
        return rows > 0
    }

    fun updateCampaignStatus(campaignId: Int, groupCode: String, newStatus: String) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_CAMPAIGN_STATUS, newStatus)
            // is_active is derived from the new status, ignoring case: "Actif" or "ACTIVE" give 1,
            // and anything else gives 0. Unlike isCampaignActive, the status is not trimmed, so "
            // active" gives 0 here.
            put(COL_IS_ACTIVE, if (newStatus.lowercase() in listOf("active", "actif")) 1 else 0)
        }
        val rows = db.update(
            TABLE_SYNCED_CAMPAIGNS,
            values,
            "$COL_CAMPAIGN_ID = ? AND $COL_GROUP_CODE = ?",
            arrayOf(campaignId.toString(), groupCode)
        )
        Log.d(TAG, "Statut campagne $campaignId mis à jour: $newStatus (rows: $rows)")
    }

    fun isCampaignActive(groupCode: String): Boolean {
        val db = this.readableDatabase
        // Reads the first row for the group. The query does not filter on is_active, so a group
        // with rows for several campaigns is judged on whichever row comes first.
        val cursor = db.rawQuery(
            "SELECT $COL_CAMPAIGN_STATUS, $COL_IS_ACTIVE FROM $TABLE_SYNCED_CAMPAIGNS WHERE $COL_GROUP_CODE = ?",
            arrayOf(groupCode)
        )

        // No row for the group counts as active, so an unknown group code does not block data
        // entry.
        var isActive = true
        if (cursor.moveToFirst()) {
            // A NULL status counts as active, and then both the status text and the is_active flag
            // must agree. For example, status "Actif " with flag 1 is active, while status
            // "active" with flag 0 is not.
            val status = cursor.getString(0)?.lowercase()?.trim() ?: "active"
            val activeFlag = cursor.getInt(1)
            isActive = (status == "active" || status == "actif") && activeFlag == 1
        }
        cursor.close()
        return isActive
    }

    fun updateAgentStatus(agentId: Int, newStatus: String, isSynchronized: Boolean) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            // Sets the agent's status text and sync flag together. The status strings accepted by
            // hasAgentWriteAccess are "active", "actif" or blank, compared after trimming and
            // ignoring case.
            put(COL_STATUS, newStatus)
            put(COL_IS_SYNCHRONIZED, if (isSynchronized) 1 else 0)
        }
        val rows = db.update(TABLE_FIELD_AGENTS, values, "$COL_ID = ?", arrayOf(agentId.toString()))
        Log.d(TAG, "Statut agent $agentId mis à jour: $newStatus, sync: $isSynchronized (rows: $rows)")
    }

    fun hasAgentWriteAccess(): Boolean {
        // Access is refused only when there is no current user, or when the agent's stored status
        // is something other than active, actif or blank. A supervisor session, or an agent id
        // with no field_agents row, makes getCurrentAgent return null and takes the branch below.
        val agent = getCurrentAgent()
        if (agent == null) {
            Log.w(TAG, "hasAgentWriteAccess: Aucun agent courant trouvé")
            val user = getCurrentUser()
            if (user != null) {
                Log.d(TAG, "hasAgentWriteAccess: Utilisateur local trouvé, accès autorisé")
                return true
            }
            return false
        }

        val db = this.readableDatabase
        val cursor = db.rawQuery(
            "SELECT $COL_STATUS FROM $TABLE_FIELD_AGENTS WHERE $COL_ID = ?",
            arrayOf(agent.id.toString())
        )

        var hasAccess = false
        if (cursor.moveToFirst()) {
            val status = cursor.getString(0) ?: "active"
            Log.d(TAG, "hasAgentWriteAccess: Agent ${agent.id}, status=$status")
            val normalizedStatus = status.lowercase().trim()
            // For example, "Inactive" is normalized to inactive and refused, while "  ACTIF " is
            // normalized to actif and allowed. A NULL status was already read as active above.
            hasAccess = normalizedStatus == "active" ||
                    normalizedStatus == "actif" ||
                    normalizedStatus.isBlank()
        } else {
            Log.d(TAG, "hasAgentWriteAccess: Agent ${agent.id} non trouvé en local, accès autorisé par défaut")
            hasAccess = true
        }
        cursor.close()
        return hasAccess
    }
    fun updateAgent(agentId: Int, firstName: String, lastName: String, phone: String, email: String, city: String): Boolean {
        val db = this.writableDatabase
        // Overwrites the agent's five contact fields. Returns false when no row has the id or
        // SQLite throws.
        val values = ContentValues().apply {
            put(COL_FIRST_NAME, firstName)
            put(COL_LAST_NAME, lastName)
            put(COL_PHONE, phone)
            put(COL_EMAIL, email)
            put(COL_CITY, city)
        }
        return try {
            val rows = db.update("field_agents", values, "id = ?", arrayOf(agentId.toString()))
            Log.d(TAG, "Agent $agentId mis à jour: $rows lignes")
            rows > 0
        } catch (e: Exception) {
            Log.e(TAG, "Erreur updateAgent", e)
            false
        }
    }

    fun updateSupervisor(supervisorId: Int, name: String, phone: String, email: String): Boolean {
        // Overwrites the supervisor's three contact fields. Returns false when no row has the id
        // or SQLite throws.
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_NAME, name)
            put(COL_PHONE, phone)
            put(COL_EMAIL, email)
        }
        return try {
            val rows = db.update("supervisors", values, "id = ?", arrayOf(supervisorId.toString()))
            Log.d(TAG, "Superviseur $supervisorId mis à jour: $rows lignes")
            rows > 0
        } catch (e: Exception) {
            Log.e(TAG, "Erreur updateSupervisor", e)
            false
        }
    }

    // ========================================================================
    // VALIDATION AVANT SAISIE
    // ========================================================================

    /**
     * Vérifie si l'agent peut créer une soumission pour une campagne
     * @return Pair<Boolean, String> (canCreate, raisonBloquage)
     */
    fun canCreateSubmission(groupCode: String): Pair<Boolean, String> {
        // 1. Vérifier que la campagne est active
        if (!isCampaignActive(groupCode)) {
            // The campaign check runs first, so when both checks fail, the campaign message is the
            // one returned. Both checks allow entry when the rows they read are absent.
            return Pair(false, "Cette campagne n'est plus active")
        }

        // 2. Vérifier que l'agent a un compte actif
        if (!hasAgentWriteAccess()) {
            return Pair(false, "Votre compte agent n'est plus actif")
        }

        // The second value is "OK" on success and a French message for the user otherwise.
        return Pair(true, "OK")
    }


    fun getFormsByCampaign(campaignId: Int): List<Form> {
        // Returns the forms whose campaign_id equals the argument, mapped the same way as in
        // getForms. Forms with a NULL campaign_id never match.
        val forms = mutableListOf<Form>()
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM forms WHERE campaign_id = ?",
            arrayOf(campaignId.toString())
        )

        while (cursor.moveToNext()) {
            val formId = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
            val title = cursor.getString(cursor.getColumnIndexOrThrow("title"))
            val description = cursor.getString(cursor.getColumnIndexOrThrow("description"))
            val jsonStructure = cursor.getString(cursor.getColumnIndexOrThrow("json_structure"))

            val quota = if (cursor.isNull(cursor.getColumnIndexOrThrow("quota"))) null
            else cursor.getInt(cursor.getColumnIndexOrThrow("quota"))

            val priority = cursor.getString(cursor.getColumnIndexOrThrow("priority"))
            val instructions = cursor.getString(cursor.getColumnIndexOrThrow("instructions"))
            val startDate = cursor.getString(cursor.getColumnIndexOrThrow("start_date"))
            val endDate = cursor.getString(cursor.getColumnIndexOrThrow("end_date"))
            val assignmentStatus = cursor.getString(cursor.getColumnIndexOrThrow("assignment_status"))
            val zoneName = cursor.getString(cursor.getColumnIndexOrThrow("zone_name"))

            forms.add(Form(
                id = formId,
                title = title,
                description = description,
                json_structure = jsonStructure,
                quota = quota,
                priority = priority,
                instructions = instructions,
                start_date = startDate,
                end_date = endDate,
                assignment_status = assignmentStatus,
                zone_name = zoneName
            ))
        }
        cursor.close()
        return forms
    }

    fun getFormsByGroupCode(groupCode: String): List<Form> {
        // Filters on group_code, which saveSyncData, saveSyncedCampaign and the download-screen
        // saves all set. Rows with a NULL group_code are reachable only through getForms until
        // migrateOrphanForms assigns them.
        val forms = mutableListOf<Form>()
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM forms WHERE group_code = ?",
            arrayOf(groupCode)
        )

        while (cursor.moveToNext()) {
            val formId = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
            val title = cursor.getString(cursor.getColumnIndexOrThrow("title"))
            val description = cursor.getString(cursor.getColumnIndexOrThrow("description"))
            val jsonStructure = cursor.getString(cursor.getColumnIndexOrThrow("json_structure"))

            val quota = if (cursor.isNull(cursor.getColumnIndexOrThrow("quota"))) null
            else cursor.getInt(cursor.getColumnIndexOrThrow("quota"))

            val priority = cursor.getString(cursor.getColumnIndexOrThrow("priority"))
            val instructions = cursor.getString(cursor.getColumnIndexOrThrow("instructions"))
            val startDate = cursor.getString(cursor.getColumnIndexOrThrow("start_date"))
            val endDate = cursor.getString(cursor.getColumnIndexOrThrow("end_date"))
            val assignmentStatus = cursor.getString(cursor.getColumnIndexOrThrow("assignment_status"))
            val zoneName = cursor.getString(cursor.getColumnIndexOrThrow("zone_name"))

            forms.add(Form(
                id = formId,
                title = title,
                description = description,
                json_structure = jsonStructure,
                quota = quota,
                priority = priority,
                instructions = instructions,
                start_date = startDate,
                end_date = endDate,
                assignment_status = assignmentStatus,
                zone_name = zoneName
            ))
        }
        cursor.close()
        return forms
    }

    // ========================================================================
    // CAMPAGNE ACTIVE
    // ========================================================================

    fun setActiveCampaign(campaignId: Int, groupCode: String, campaignName: String) {
        val db = writableDatabase
        // Deleting and then inserting keeps one active_campaign row, with id 1. The two steps are
        // not in a transaction.
        db.delete("active_campaign", null, null)

        val values = ContentValues().apply {
            put("id", 1)
            put("campaign_id", campaignId)
            put("group_code", groupCode)
            put("campaign_name", campaignName)
        }
        db.insert("active_campaign", null, values)
        Log.d(TAG, "Active campaign set: $campaignName ($groupCode)")
    }

    fun getActiveCampaign(): ActiveCampaign? {
        val db = readableDatabase
        // Returns null when no campaign has been chosen. campaignId is returned as stored, with no
        // check that the campaign is still in synced_campaigns.
        val cursor = db.rawQuery("SELECT * FROM active_campaign LIMIT 1", null)
        var result: ActiveCampaign? = null

        if (cursor.moveToFirst()) {
            result = ActiveCampaign(
                campaignId = cursor.getInt(cursor.getColumnIndexOrThrow("campaign_id")),
                groupCode = cursor.getString(cursor.getColumnIndexOrThrow("group_code")),
                campaignName = cursor.getString(cursor.getColumnIndexOrThrow("campaign_name"))
            )
        }
        cursor.close()
        return result
    }

    fun getFormsForActiveCampaign(): List<Form> {
        val activeCampaign = getActiveCampaign()
        // With an active campaign, the list is narrowed to its group code. Without one, every
        // stored form is returned.
        return if (activeCampaign != null) {
            getFormsByGroupCode(activeCampaign.groupCode)
        } else {
            getForms()
        }
    }

    // ========================================================================
    // SYNC CAMPAGNES
    // ========================================================================

    fun campaignExists(groupCode: String): Boolean {
        val db = readableDatabase
        // Counts rows for the group whatever their is_active value, so an inactive campaign still
        // counts as existing here.
        val cursor = db.rawQuery(
            "SELECT COUNT(*) FROM synced_campaigns WHERE group_code = ?",
            arrayOf(groupCode)
        )
        var exists = false
        if (cursor.moveToFirst()) {
            exists = cursor.getInt(0) > 0
        }
        cursor.close()
        return exists
    }

    fun countFormsByCampaign(): Map<String, Int> {
        val counts = mutableMapOf<String, Int>()
        val db = readableDatabase

        // This read first calls migrateOrphanForms, which can write. Forms with a NULL group_code
        // are moved to the newest active synced campaign before they are counted.
        migrateOrphanForms()

        // Builds a map from group code to form count. Forms still without a group_code are left
        // out.
        val cursor = db.rawQuery(
            "SELECT group_code, COUNT(*) as count FROM forms WHERE group_code IS NOT NULL GROUP BY group_code",
            null
        )

        while (cursor.moveToNext()) {
            val groupCode = cursor.getString(0)
            val count = cursor.getInt(1)
            if (groupCode != null) {
                counts[groupCode] = count
            }
        }
        cursor.close()

        if (counts.isEmpty()) {
            val campaigns = getSyncedCampaigns()
            val totalForms = getForms().size
            if (campaigns.isNotEmpty() && totalForms > 0) {
                counts[campaigns.first().groupCode] = totalForms
            }
        }

        return counts
    }

    private fun migrateOrphanForms() {
        val db = writableDatabase
        val campaigns = getSyncedCampaigns()
        // Without any active synced campaign there is nowhere to put the orphan forms, so nothing
        // changes.
        if (campaigns.isEmpty()) return

        val orphanCursor = db.rawQuery("SELECT COUNT(*) FROM forms WHERE group_code IS NULL", null)
        var orphanCount = 0
        if (orphanCursor.moveToFirst()) {
            orphanCount = orphanCursor.getInt(0)
        }
        orphanCursor.close()

        if (orphanCount > 0) {
            Log.d(TAG, "Migration de $orphanCount formulaires orphelins...")
            // first() is the newest active campaign, because getSyncedCampaigns orders by
            // synced_at DESC. All orphan forms go to this one campaign and group.
            val firstCampaign = campaigns.first()
            val values = ContentValues().apply {
                put("group_code", firstCampaign.groupCode)
                put("campaign_id", firstCampaign.campaignId)
            }
            // The update sets both group_code and campaign_id, so migrated forms also show up in
            // getSubmissionCountForCampaign and getFormsByCampaign.
            val updated = db.update("forms", values, "group_code IS NULL", null)
            Log.d(TAG, "$updated formulaires migrés vers la campagne ${firstCampaign.campaignName}")
        }
    }

    // ========================================================================
    // COMPTEURS DE SOUMISSIONS PAR CAMPAGNE
    // ========================================================================

    /**
     * Compte toutes les soumissions d'un groupe (peu importe l'état).
     */
    fun countSubmissionsByCampaignCode(groupCode: String): Int {
        val db = readableDatabase

        // D'abord essayer avec la jointure par group_code
        val query = """
            SELECT COUNT(*) FROM submissions s
            INNER JOIN forms f ON s.form_id = f.id
            WHERE f.group_code = ?
        """
        val cursor = db.rawQuery(query, arrayOf(groupCode))
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()

        // Si 0 résultats, essayer sans jointure (fallback)
        if (count == 0) {
            // A zero from the join falls back to the count of submissions that no form with a
            // group_code claims. An empty submissions table still yields 0.
            val fallbackQuery = "SELECT COUNT(*) FROM submissions s WHERE NOT EXISTS (SELECT 1 FROM forms f WHERE f.id = s.form_id AND f.group_code IS NOT NULL)"
            // For example, take submissions for forms 3 and 8, where form 3 has a group_code and
            // form 8 has no forms row. A group with no matching forms gets 1, the submission for
            // form 8, whatever group code was asked for.
            val fallbackCursor = db.rawQuery(fallbackQuery, null)
            if (fallbackCursor.moveToFirst()) {
                count = fallbackCursor.getInt(0)
            }
            fallbackCursor.close()
        }

        return count
    }

    /**
     * Retourne les soumissions.
     * @param unsyncedOnly Si true, retourne UNIQUEMENT les non-synchronisées (hors brouillons)
     */
    fun getSubmissions(unsyncedOnly: Boolean = false): List<Submission> {
        val submissions = mutableListOf<Submission>()
        val db = readableDatabase

        // Returns the newest collected_at first; the yyyy-MM-dd HH:mm:ss text sorts in time order.
        // unsyncedOnly applies the same pending rule as getUnsyncedSubmissionsCount, so the list
        // length matches that count.
        val query = if (unsyncedOnly) {
            "SELECT * FROM submissions WHERE is_synced = 0 AND is_draft = 0 ORDER BY collected_at DESC"
        } else {
            "SELECT * FROM submissions ORDER BY collected_at DESC"
        }

        val cursor = db.rawQuery(query, null)

        while (cursor.moveToNext()) {
            // ✅ Gestion sécurisée de agent_name (peut être NULL)
            val agentNameIndex = cursor.getColumnIndex("agent_name")
            // getColumnIndex returns -1 for a column the table lacks, so these optional columns
            // read as null or false instead of throwing. The core columns below use
            // getColumnIndexOrThrow and must exist.
            val agentName = if (agentNameIndex >= 0 && !cursor.isNull(agentNameIndex)) {
                cursor.getString(agentNameIndex)
            } else null

            // ✅ Gestion sécurisée de is_modified (peut être NULL → 0)
            val isModifiedIndex = cursor.getColumnIndex("is_modified")
            // is_modified is true only for a stored 1. NULL, 0 and any other number give false.
            val isModified = if (isModifiedIndex >= 0 &&
                !cursor.isNull(isModifiedIndex) &&
                cursor.getInt(isModifiedIndex) == 1) true else false

            // modified_by
            val modifiedByIndex = cursor.getColumnIndex("modified_by")
            val modifiedBy = if (modifiedByIndex >= 0 && !cursor.isNull(modifiedByIndex)) {
                cursor.getString(modifiedByIndex)
            } else null

            // modified_at
            val modifiedAtIndex = cursor.getColumnIndex("modified_at")
            val modifiedAt = if (modifiedAtIndex >= 0 && !cursor.isNull(modifiedAtIndex)) {
                cursor.getString(modifiedAtIndex)
            } else null

            // server_id
            val serverIdIndex = cursor.getColumnIndex("server_id")
            // server_id is read as a Long and stays null until the server has assigned one.
            val serverId = if (serverIdIndex >= 0 && !cursor.isNull(serverIdIndex)) {
                cursor.getLong(serverIdIndex)
            } else null

            // latitude and longitude are checked with isNull, so a submission saved without a
            // position keeps null coordinates.
            submissions.add(
                Submission(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    formId = cursor.getInt(cursor.getColumnIndexOrThrow("form_id")),
                    agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id")),
                    agentName = agentName,
                    jsonData = cursor.getString(cursor.getColumnIndexOrThrow("json_data")),
                    latitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("latitude"))) null
                    else cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                    longitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("longitude"))) null
                    else cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                    collectedAt = cursor.getString(cursor.getColumnIndexOrThrow("collected_at")),
                    isSynced = cursor.getInt(cursor.getColumnIndexOrThrow("is_synced")) == 1,
                    isDraft = cursor.getInt(cursor.getColumnIndexOrThrow("is_draft")) == 1,
                    syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at")),
                    isModified = isModified,
                    modifiedBy = modifiedBy,
                    modifiedAt = modifiedAt,
                    serverId = serverId
                )
            )
        }
        cursor.close()
        return submissions
    }

    /**
     * Récupère une soumission par son ID
     */
    fun getSubmissionById(submissionId: Long): Submission? {
        val db = readableDatabase
        // Maps one row the same way as getSubmissions. Returns null when the id is absent.
        val cursor = db.rawQuery(
            "SELECT * FROM submissions WHERE id = ?",
            arrayOf(submissionId.toString())
        )

        var submission: Submission? = null

        if (cursor.moveToFirst()) {
            // ✅ Gestion sécurisée de agent_name (peut être NULL)
            val agentNameIndex = cursor.getColumnIndex("agent_name")
            val agentName = if (agentNameIndex >= 0 && !cursor.isNull(agentNameIndex)) {
                cursor.getString(agentNameIndex)
            } else null

            // ✅ Gestion sécurisée de is_modified (peut être NULL → 0)
            val isModifiedIndex = cursor.getColumnIndex("is_modified")
            val isModified = if (isModifiedIndex >= 0 &&
                !cursor.isNull(isModifiedIndex) &&
                cursor.getInt(isModifiedIndex) == 1) true else false

            // modified_by
            val modifiedByIndex = cursor.getColumnIndex("modified_by")
            val modifiedBy = if (modifiedByIndex >= 0 && !cursor.isNull(modifiedByIndex)) {
                cursor.getString(modifiedByIndex)
            } else null

            // modified_at
            val modifiedAtIndex = cursor.getColumnIndex("modified_at")
            val modifiedAt = if (modifiedAtIndex >= 0 && !cursor.isNull(modifiedAtIndex)) {
                cursor.getString(modifiedAtIndex)
            } else null

            // server_id
            val serverIdIndex = cursor.getColumnIndex("server_id")
            val serverId = if (serverIdIndex >= 0 && !cursor.isNull(serverIdIndex)) {
                cursor.getLong(serverIdIndex)
            } else null

            submission = Submission(
                id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                formId = cursor.getInt(cursor.getColumnIndexOrThrow("form_id")),
                agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id")),
                agentName = agentName,
                jsonData = cursor.getString(cursor.getColumnIndexOrThrow("json_data")),
                latitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("latitude"))) null
                else cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                longitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("longitude"))) null
                else cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                collectedAt = cursor.getString(cursor.getColumnIndexOrThrow("collected_at")),
                isSynced = cursor.getInt(cursor.getColumnIndexOrThrow("is_synced")) == 1,
                isDraft = cursor.getInt(cursor.getColumnIndexOrThrow("is_draft")) == 1,
                syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at")),
                isModified = isModified,
                modifiedBy = modifiedBy,
                modifiedAt = modifiedAt,
                serverId = serverId
            )
        }
        cursor.close()
        return submission
    }

    /**
     * Retourne toutes les soumissions d'un groupe
     */
    fun getSubmissionsByGroupCode(groupCode: String): List<Submission> {
        val submissions = mutableListOf<Submission>()
        val db = readableDatabase
        // Selects s.* so the cursor holds only submission columns and the by-name reads match
        // getSubmissions. The inner join drops submissions whose form is missing or belongs to
        // another group.
        val cursor = db.rawQuery(
            """
            SELECT s.* FROM submissions s
            INNER JOIN forms f ON s.form_id = f.id
            WHERE f.group_code = ?
            ORDER BY s.collected_at DESC
        """,
            arrayOf(groupCode)
        )

        while (cursor.moveToNext()) {
            // ✅ Gestion sécurisée de agent_name (peut être NULL)
            val agentNameIndex = cursor.getColumnIndex("agent_name")
            val agentName = if (agentNameIndex >= 0 && !cursor.isNull(agentNameIndex)) {
                cursor.getString(agentNameIndex)
            } else null

            // ✅ Gestion sécurisée de is_modified (peut être NULL → 0)
            val isModifiedIndex = cursor.getColumnIndex("is_modified")
            val isModified = if (isModifiedIndex >= 0 &&
                !cursor.isNull(isModifiedIndex) &&
                cursor.getInt(isModifiedIndex) == 1) true else false

            // modified_by
            val modifiedByIndex = cursor.getColumnIndex("modified_by")
            val modifiedBy = if (modifiedByIndex >= 0 && !cursor.isNull(modifiedByIndex)) {
                cursor.getString(modifiedByIndex)
            } else null

            // modified_at
            val modifiedAtIndex = cursor.getColumnIndex("modified_at")
            val modifiedAt = if (modifiedAtIndex >= 0 && !cursor.isNull(modifiedAtIndex)) {
                cursor.getString(modifiedAtIndex)
            } else null

            // server_id
            val serverIdIndex = cursor.getColumnIndex("server_id")
            val serverId = if (serverIdIndex >= 0 && !cursor.isNull(serverIdIndex)) {
                cursor.getLong(serverIdIndex)
            } else null

            submissions.add(
                Submission(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    formId = cursor.getInt(cursor.getColumnIndexOrThrow("form_id")),
                    agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id")),
                    agentName = agentName,
                    jsonData = cursor.getString(cursor.getColumnIndexOrThrow("json_data")),
                    latitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("latitude"))) null
                    else cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                    longitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("longitude"))) null
                    else cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                    collectedAt = cursor.getString(cursor.getColumnIndexOrThrow("collected_at")),
                    isSynced = cursor.getInt(cursor.getColumnIndexOrThrow("is_synced")) == 1,
                    isDraft = cursor.getInt(cursor.getColumnIndexOrThrow("is_draft")) == 1,
                    syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at")),
                    isModified = isModified,
                    modifiedBy = modifiedBy,
                    modifiedAt = modifiedAt,
                    serverId = serverId
                )
            )
        }
        cursor.close()
        return submissions
    }

    /**
     * Récupère la date de dernière collecte pour un formulaire
     */
    fun getLastSubmissionDateForForm(formId: Int): String? {
        val db = readableDatabase
        // Takes the newest collected_at for the form, drafts included. Returns null when the form
        // has no submissions.
        val cursor = db.rawQuery(
            """
            SELECT collected_at FROM submissions 
            WHERE form_id = ? 
            ORDER BY collected_at DESC 
            LIMIT 1
        """,
            arrayOf(formId.toString())
        )

        var result: String? = null
        if (cursor.moveToFirst()) {
            val dateStr: String? = cursor.getString(0)
            try {
                // Conversion simple : "2026-01-15 10:30:00" -> "15/01 à 10:30"
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val outputFormat = SimpleDateFormat("dd/MM à HH:mm", Locale.FRANCE)
                // A stored value that does not parse, including NULL, ends in the catch. The
                // method then returns the first 10 characters of the raw text, or null.
                val date = inputFormat.parse(dateStr)
                result = if (date != null) outputFormat.format(date) else dateStr?.take(10)
            } catch (e: Exception) {
                result = dateStr?.take(10)
            }
        }
        cursor.close()
        return result
    }

    /**
     * Compte les soumissions par statut pour un groupe
     */
    fun countSubmissionStatsByGroupCode(groupCode: String): SubmissionStats {
        val db = readableDatabase
        // All four figures come from one pass over the group's submissions. A draft with is_synced
        // 1 counts in both synced and drafts, so the parts need not add up to total. For example,
        // rows (synced 0, draft 0), (synced 1, draft 0) and (synced 0, draft 1) give pending 1,
        // synced 1, drafts 1 and total 3.
        val cursor = db.rawQuery(
            """
            SELECT 
                SUM(CASE WHEN s.is_synced = 0 AND s.is_draft = 0 THEN 1 ELSE 0 END) as pending,
                SUM(CASE WHEN s.is_synced = 1 THEN 1 ELSE 0 END) as synced,
                SUM(CASE WHEN s.is_draft = 1 THEN 1 ELSE 0 END) as drafts,
                COUNT(*) as total
            FROM submissions s
            INNER JOIN forms f ON s.form_id = f.id
            WHERE f.group_code = ?
        """,
            arrayOf(groupCode)
        )

        // This starting value covers a cursor with no row. An aggregate query returns one row even
        // for a group with no submissions, with each SUM NULL and COUNT 0.
        var stats = SubmissionStats(0, 0, 0, 0)
        if (cursor.moveToFirst()) {
            stats = SubmissionStats(
                pending = cursor.getInt(0),
                synced = cursor.getInt(1),
                drafts = cursor.getInt(2),
                total = cursor.getInt(3)
            )
        }
        cursor.close()
        return stats
    }

    // ========== SOUMISSIONS SYNCHRONISÉES ==========

    fun markSubmissionAsSynced(submissionId: Long, serverId: Long? = null): Boolean {
        // Sets is_synced, synced_at and updated_at from one timestamp. A null serverId leaves any
        // stored server_id unchanged, so sending an edited submission again keeps its link.
        // is_modified is not reset here.
        val db = writableDatabase
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val values = ContentValues().apply {
            put("is_synced", 1)
            put("synced_at", now)
            put("updated_at", now)
            if (serverId != null) {
                put("server_id", serverId)
            }
        }

        return try {
            val rowsUpdated = db.update("submissions", values, "id = ?", arrayOf(submissionId.toString()))
            Log.d(TAG, "Soumission $submissionId marquée comme synchronisée (server_id=$serverId): rows=$rowsUpdated")
            rowsUpdated > 0
        } catch (e: Exception) {
            Log.e(TAG, "Erreur marquage soumission comme synchronisée", e)
            false
        }
    }

    fun getModifiedUnsyncedSubmissions(): List<Submission> {
        val submissions = mutableListOf<Submission>()
        val db = readableDatabase

        // Selects submissions edited after they reached the server. updateSubmission with a
        // modifiedBy sets is_modified and clears is_synced, and a non-NULL server_id shows the
        // server already has the row. The newest edit comes first. Rows edited before their first
        // upload have no server_id and are handled by the normal unsynced list.
        val cursor = db.rawQuery(
            """
            SELECT * FROM submissions 
            WHERE is_modified = 1 AND is_synced = 0 AND server_id IS NOT NULL
            ORDER BY modified_at DESC
        """,
            null
        )

        while (cursor.moveToNext()) {
            val agentNameColumnIndex = cursor.getColumnIndex("agent_name")
            val agentName: String? = if (agentNameColumnIndex >= 0 && !cursor.isNull(agentNameColumnIndex)) {
                cursor.getString(agentNameColumnIndex)
            } else {
                null
            }

            val isModifiedColumnIndex = cursor.getColumnIndex("is_modified")
            val isModified = isModifiedColumnIndex >= 0 && !cursor.isNull(isModifiedColumnIndex) &&
                    cursor.getInt(isModifiedColumnIndex) == 1

            var modifiedBy: String? = null
            val modifiedByColumnIndex = cursor.getColumnIndex("modified_by")
            if (modifiedByColumnIndex >= 0 && !cursor.isNull(modifiedByColumnIndex)) {
                modifiedBy = cursor.getString(modifiedByColumnIndex)
            }

            var modifiedAt: String? = null
            val modifiedAtColumnIndex = cursor.getColumnIndex("modified_at")
            if (modifiedAtColumnIndex >= 0 && !cursor.isNull(modifiedAtColumnIndex)) {
                modifiedAt = cursor.getString(modifiedAtColumnIndex)
            }

            var serverId: Long? = null
            val serverIdColumnIndex = cursor.getColumnIndex("server_id")
            if (serverIdColumnIndex >= 0 && !cursor.isNull(serverIdColumnIndex)) {
                serverId = cursor.getLong(serverIdColumnIndex)
            }

            submissions.add(Submission(
                id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                formId = cursor.getInt(cursor.getColumnIndexOrThrow("form_id")),
                agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id")),
                agentName = agentName,
                jsonData = cursor.getString(cursor.getColumnIndexOrThrow("json_data")),
                latitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("latitude")))
                    null else cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                longitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("longitude")))
                    null else cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                collectedAt = cursor.getString(cursor.getColumnIndexOrThrow("collected_at")),
                isSynced = false,
                isDraft = cursor.getInt(cursor.getColumnIndexOrThrow("is_draft")) == 1,
                syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at")),
                isModified = isModified,
                modifiedBy = modifiedBy,
                modifiedAt = modifiedAt,
                serverId = serverId
            ))
        }
        cursor.close()
        Log.d(TAG, "${submissions.size} soumission(s) modifiée(s) à re-synchroniser")
        return submissions
    }

    fun saveServerSubmissions(submissions: List<ServerSubmission>): Int {
        // Imports submissions downloaded from the server as already synced, skipping any that
        // match an existing row on form_id, agent_id and collected_at. All inserts share one
        // transaction, and on an exception everything rolls back and 0 is returned. The duplicate
        // check reads inside the same transaction, so two equal entries in one list are inserted
        // once.
        val db = writableDatabase
        var savedCount = 0

        db.beginTransaction()
        try {
            for (submission in submissions) {
                val collectedAt = submission.collectedAt ?: ""
                val cursor = db.rawQuery(
                    "SELECT id FROM submissions WHERE form_id = ? AND agent_id = ? AND collected_at = ?",
                    arrayOf(submission.formId.toString(), submission.agentId.toString(), collectedAt)
                )
                val exists = cursor.moveToFirst()
                cursor.close()

                if (!exists) {
                    val values = ContentValues().apply {
                        put("form_id", submission.formId)
                        put("agent_id", submission.agentId)
                        put("agent_name", submission.agentName)
                        put("json_data", submission.jsonData)
                        put("latitude", submission.latitude)
                        put("longitude", submission.longitude)
                        put("collected_at", submission.collectedAt)
                        // Imported rows are final copies: is_synced is 1 and is_draft is 0, with
                        // the server's id and sync time, so they never enter the pending queue.
                        put("is_synced", 1)
                        put("is_draft", 0)
                        put("synced_at", submission.syncedAt)
                        put("server_id", submission.serverId)
                    }
                    val result = db.insert("submissions", null, values)
                    if (result != -1L) savedCount++
                }
            }
            db.setTransactionSuccessful()
            Log.d(TAG, "Sauvegardé $savedCount soumissions du serveur")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur sauvegarde soumissions serveur: ${e.message}", e)
            savedCount = 0
        } finally {
            db.endTransaction()
        }

        return savedCount
    }

    fun getSubmissionsSyncStatus(): SubmissionSyncStatus {
        val db = readableDatabase
        // Counts over the whole table, using the same pending, synced and draft rules as
        // countSubmissionStatsByGroupCode. On an empty table, total is 0 and each SUM is NULL.
        val cursor = db.rawQuery("""
            SELECT 
                COUNT(*) as total,
                SUM(CASE WHEN is_synced = 1 THEN 1 ELSE 0 END) as synced,
                SUM(CASE WHEN is_synced = 0 AND is_draft = 0 THEN 1 ELSE 0 END) as pending,
                SUM(CASE WHEN is_draft = 1 THEN 1 ELSE 0 END) as drafts
            FROM submissions
        """, null)

        return if (cursor.moveToFirst()) {
            SubmissionSyncStatus(
                total = cursor.getInt(0),
                synced = cursor.getInt(1),
                pending = cursor.getInt(2),
                drafts = cursor.getInt(3)
            )
        } else {
            SubmissionSyncStatus(0, 0, 0, 0)
        }.also { cursor.close() }
    }

    fun getUnsyncedSubmissionsWithFormDetails(): List<SubmissionWithFormDetails> {
        val submissions = mutableListOf<SubmissionWithFormDetails>()
        val db = readableDatabase

        // Returns the pending list joined with each submission's form title, description and
        // group. The inner join leaves out pending submissions whose form is not stored, so this
        // list can be shorter than getUnsyncedSubmissionsCount.
        val cursor = db.rawQuery("""
            SELECT 
                s.id,
                s.form_id,
                s.agent_id,
                s.json_data,
                s.latitude,
                s.longitude,
                s.collected_at,
                s.is_synced,
                s.is_draft,
                s.synced_at,
                f.title as form_title,
                f.description as form_description,
                f.group_code
            FROM submissions s
            INNER JOIN forms f ON s.form_id = f.id
            WHERE s.is_synced = 0 AND s.is_draft = 0
            ORDER BY s.collected_at DESC
        """, null)

        while (cursor.moveToNext()) {
            // Columns are read by position, so indexes 0 to 12 must follow the order of the SELECT
            // list. Adding or moving a selected column shifts them.
            val id = cursor.getLong(0)
            val formId = cursor.getInt(1)
            val agentId = cursor.getInt(2)
            val jsonData = cursor.getString(3)
            val latitude = if (cursor.isNull(4)) null else cursor.getDouble(4)
            val longitude = if (cursor.isNull(5)) null else cursor.getDouble(5)
            val collectedAt = cursor.getString(6)
            val isSynced = cursor.getInt(7) == 1
            val isDraft = cursor.getInt(8) == 1
            val syncedAt = cursor.getString(9)
            val formTitle = cursor.getString(10)
            // A NULL form description becomes an empty string, while the title is passed through
            // as stored.
            val formDescription = cursor.getString(11) ?: ""
            val groupCode = cursor.getString(12)

            submissions.add(SubmissionWithFormDetails(
                id = id,
                formId = formId,
                formTitle = formTitle,
                formDescription = formDescription,
                agentId = agentId,
                jsonData = jsonData,
                latitude = latitude,
                longitude = longitude,
                collectedAt = collectedAt,
                isSynced = isSynced,
                isDraft = isDraft,
                syncedAt = syncedAt,
                groupCode = groupCode
            ))
        }

        cursor.close()
        return submissions
    }

    fun getSubmissionStatsByForm(): List<FormSubmissionStats> {
        val stats = mutableListOf<FormSubmissionStats>()
        val db = readableDatabase

        // The WHERE s.id IS NOT NULL turns the LEFT JOIN into an inner one, so forms without
        // submissions are absent and COUNT(*) counts only submissions. For example, a form with
        // one synced submission and one unsynced draft gives total 2, synced 1, pending 0 and
        // drafts 1.
        val cursor = db.rawQuery("""
            SELECT 
                f.id as form_id,
                f.title as form_title,
                COUNT(*) as total,
                SUM(CASE WHEN s.is_synced = 1 THEN 1 ELSE 0 END) as synced,
                SUM(CASE WHEN s.is_synced = 0 AND s.is_draft = 0 THEN 1 ELSE 0 END) as pending,
                SUM(CASE WHEN s.is_draft = 1 THEN 1 ELSE 0 END) as drafts
            FROM forms f
            LEFT JOIN submissions s ON f.id = s.form_id
            WHERE s.id IS NOT NULL
            GROUP BY f.id, f.title
            ORDER BY f.title
        """, null)

        while (cursor.moveToNext()) {
            val formId = cursor.getInt(0)
            val formTitle = cursor.getString(1)
            val total = cursor.getInt(2)
            val synced = cursor.getInt(3)
            val pending = cursor.getInt(4)
            val drafts = cursor.getInt(5)

            stats.add(FormSubmissionStats(
                formId = formId,
                formTitle = formTitle,
                total = total,
                synced = synced,
                pending = pending,
                drafts = drafts
            ))
        }

        cursor.close()
        return stats
    }

    // ========== GESTION DES SOUMISSIONS ==========

    fun saveSubmission(
        formId: Int,
        agentId: Int,
        jsonData: String,
        latitude: Double? = null,
        longitude: Double? = null,
        isDraft: Boolean = false
    ): Long {
        val db = writableDatabase
        // collected_at and updated_at share one timestamp taken at save time, in the text form the
        // readers sort on. Returns the new row id, or -1 when insert fails or throws.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val values = ContentValues().apply {
            put("form_id", formId)
            put("agent_id", agentId)
            put("json_data", jsonData)
            put("latitude", latitude)
            put("longitude", longitude)
            put("collected_at", now)
            put("is_synced", 0)
            put("is_draft", if (isDraft) 1 else 0)
            put("updated_at", now)
        }

        return try {
            val id = db.insert("submissions", null, values)
            Log.d(TAG, "Soumission sauvegardée: ID=$id, form=$formId, agent=$agentId, draft=$isDraft")
            id
        } catch (e: Exception) {
            Log.e(TAG, "Erreur sauvegarde soumission", e)
            -1
        }
    }

    fun updateSubmission(
        submissionId: Long,
        jsonData: String,
        latitude: Double? = null,
        longitude: Double? = null,
        isDraft: Boolean = false,
        modifiedBy: String? = null
    ): Boolean {
        val db = writableDatabase
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        // Replaces the answers and coordinates of one row. A null latitude or longitude overwrites
        // the stored value with NULL. collected_at is never changed.
        val values = ContentValues().apply {
            put("json_data", jsonData)
            put("latitude", latitude)
            put("longitude", longitude)
            put("is_draft", if (isDraft) 1 else 0)
            put("updated_at", now)

            // An edit is tracked only when modifiedBy is given: it sets is_modified with the
            // author and time, and clears is_synced so the row is sent again. Without modifiedBy,
            // is_synced keeps its value.
            if (modifiedBy != null) {
                put("is_modified", 1)
                put("modified_by", modifiedBy)
                put("modified_at", now)
                put("is_synced", 0)
            }
        }

        return try {
            val rowsUpdated = db.update("submissions", values, "id = ?", arrayOf(submissionId.toString()))
            Log.d(TAG, "Soumission mise à jour: ID=$submissionId, rows=$rowsUpdated, modifiedBy=$modifiedBy")
            rowsUpdated > 0
        } catch (e: Exception) {
            Log.e(TAG, "Erreur mise à jour soumission", e)
            false
        }
    }

    fun saveDraft(
        formId: Int,
        agentId: Int,
        jsonData: String,
        latitude: Double? = null,
        longitude: Double? = null
    ): Long {
        // A draft is a normal submission with is_draft set to 1. It stays out of the pending
        // counts until updateSubmission saves it with isDraft false.
        return saveSubmission(formId, agentId, jsonData, latitude, longitude, true)
    }

    fun updateDraft(
        submissionId: Long,
        jsonData: String,
        latitude: Double? = null,
        longitude: Double? = null
    ): Boolean {
        // Passes no modifiedBy, so saving a draft never marks the row modified and never touches
        // is_synced.
        return updateSubmission(submissionId, jsonData, latitude, longitude, true)
    }

    fun deleteDatabase(): Boolean {
        return try {
            val db = writableDatabase
            // The helper's connection is closed before the file is removed through the context.
            // The next readableDatabase or writableDatabase call creates a new file and runs
            // onCreate.
            db.close()
            context.deleteDatabase(DATABASE_NAME)
            Log.d(TAG, "Base de données supprimée avec succès")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la suppression de la base de données", e)
            false
        }
    }

    // ========== GESTION DU TRACKING GPS ==========

    fun saveGPSPoint(
        agentId: Int,
        latitude: Double,
        longitude: Double,
        accuracy: Float? = null,
        altitude: Double? = null,
        speed: Float? = null,
        bearing: Float? = null,
        activityType: String? = null
    ): Long {
        // Sensor values that are not given are stored as NULL. Returns the new row id, or -1 when
        // insert fails.
        val db = writableDatabase
        val values = ContentValues().apply {
            put("agent_id", agentId)
            put("latitude", latitude)
            put("longitude", longitude)
            put("accuracy", accuracy)
            put("altitude", altitude)
            put("speed", speed)
            put("bearing", bearing)
            // The time is taken now on the device, in the yyyy-MM-dd HH:mm:ss form that the range
            // and cutoff queries compare as text. is_synced starts at 0, so getUnsyncedGPSPoints
            // picks the point up.
            put("timestamp", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            put("activity_type", activityType)
            put("is_synced", 0)
        }
        val id = db.insert("gps_tracking", null, values)
        Log.d(TAG, "GPS point saved: lat=$latitude, lon=$longitude, id=$id")
        return id
    }

    fun saveGPSTrackingPoint(
        agentId: Int,
        latitude: Double,
        longitude: Double,
        accuracy: Float? = null,
        altitude: Double? = null,
        speed: Float? = null,
        bearing: Float? = null,
        timestamp: String,
        activityType: String? = null
    ): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("agent_id", agentId)
            put("latitude", latitude)
            put("longitude", longitude)
            put("accuracy", accuracy)
            put("altitude", altitude)
            put("speed", speed)
            put("bearing", bearing)
            // The caller supplies the timestamp. It should use the same yyyy-MM-dd HH:mm:ss form
            // that saveGPSPoint writes, because ordering, BETWEEN ranges and the
            // deleteOldGPSPoints cutoff compare timestamps as strings.
            put("timestamp", timestamp)
            put("activity_type", activityType)
            put("is_synced", 0)
        }

        val id = db.insert("gps_tracking", null, values)
        Log.d(TAG, "GPS tracking point saved: lat=$latitude, lon=$longitude, timestamp=$timestamp, id=$id")
        return id
    }

    // ═══════════════════════════════════════════════════════════════════
    // GPS TRACKING - Continuous Location Tracking
    // ═══════════════════════════════════════════════════════════════════

    fun getGPSTrackingPoints(agentId: Int, limit: Int?): List<GPSTrackingPoint> {
        val points = mutableListOf<GPSTrackingPoint>()
        val db = readableDatabase
        // Returns the newest points first. The Int limit is written straight into the SQL: null
        // leaves out the clause, 0 returns nothing, and SQLite treats a negative value as no
        // limit.
        val query = """
            SELECT * FROM gps_tracking 
            WHERE agent_id = ? 
            ORDER BY timestamp DESC
            ${if (limit != null) "LIMIT $limit" else ""}
        """

        val cursor = db.rawQuery(query, arrayOf(agentId.toString()))

        while (cursor.moveToNext()) {
            points.add(
                GPSTrackingPoint(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id")),
                    latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                    longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                    accuracy = if (cursor.isNull(cursor.getColumnIndexOrThrow("accuracy"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")),
                    altitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("altitude"))) null
                    else cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
                    speed = if (cursor.isNull(cursor.getColumnIndexOrThrow("speed"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("speed")),
                    bearing = if (cursor.isNull(cursor.getColumnIndexOrThrow("bearing"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("bearing")),
                    timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp")),
                    activityType = cursor.getString(cursor.getColumnIndexOrThrow("activity_type")),
                    isSynced = cursor.getInt(cursor.getColumnIndexOrThrow("is_synced")) == 1,
                    syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at"))
                )
            )
        }

        cursor.close()
        return points
    }

    fun getAllGPSTrackingPoints(agentId: Int): List<GPSTrackingPoint> {
        // A null limit returns every point for the agent, newest first.
        return getGPSTrackingPoints(agentId, null)
    }

    fun getGPSTrackingPointsByDateRange(
        agentId: Int,
        startDate: String,
        endDate: String
    ): List<GPSTrackingPoint> {
        // Gives the same result as getGPSTrackingByDateRange.
        return getGPSTrackingByDateRange(agentId, startDate, endDate)
    }

    fun getGPSTrackingByDateRange(agentId: Int, startDate: String, endDate: String): List<GPSTrackingPoint> {
        val points = mutableListOf<GPSTrackingPoint>()
        val db = readableDatabase

        // BETWEEN on text includes both bounds, and the oldest point comes first. An end bound
        // with only the day part sorts before any time on that day, so that day's points are left
        // out unless the bound also carries a time such as 23:59:59.
        val cursor = db.rawQuery("""
            SELECT * FROM gps_tracking 
            WHERE agent_id = ? 
            AND timestamp BETWEEN ? AND ?
            ORDER BY timestamp ASC
        """, arrayOf(agentId.toString(), startDate, endDate))

        while (cursor.moveToNext()) {
            points.add(
                GPSTrackingPoint(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id")),
                    latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                    longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                    accuracy = if (cursor.isNull(cursor.getColumnIndexOrThrow("accuracy"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")),
                    altitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("altitude"))) null
                    else cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
                    speed = if (cursor.isNull(cursor.getColumnIndexOrThrow("speed"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("speed")),
                    bearing = if (cursor.isNull(cursor.getColumnIndexOrThrow("bearing"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("bearing")),
                    timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp")),
                    activityType = cursor.getString(cursor.getColumnIndexOrThrow("activity_type")),
                    isSynced = cursor.getInt(cursor.getColumnIndexOrThrow("is_synced")) == 1,
                    syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at"))
                )
            )
        }

        cursor.close()
        return points
    }

    fun countGPSPoints(agentId: Int): Int {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT COUNT(*) FROM gps_tracking WHERE agent_id = ?",
            arrayOf(agentId.toString())
        )

        // Counts synced and unsynced points alike.
        val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor.close()
        return count
    }

    fun markGPSPointsAsSynced(pointIds: List<Long>) {
        if (pointIds.isEmpty()) return

        val db = writableDatabase
        // Every point gets the same synced_at, taken once. Each id is a separate update outside a
        // transaction, so each commits on its own. Ids that match no row change nothing, and the
        // logged number is the list size, not the number of rows updated.
        val values = ContentValues().apply {
            put("is_synced", 1)
            put("synced_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
        }

        pointIds.forEach { id ->
            db.update("gps_tracking", values, "id = ?", arrayOf(id.toString()))
        }

        Log.d(TAG, "${pointIds.size} GPS points marked as synced")
    }

    fun getUnsyncedGPSPoints(agentId: Int): List<GPSTrackingPoint> {
        val points = mutableListOf<GPSTrackingPoint>()
        val db = readableDatabase

        // Returns the oldest points first, so they are uploaded in the order they were taken.
        // isSynced and syncedAt are set to false and null to match the is_synced = 0 filter.
        val cursor = db.rawQuery("""
            SELECT * FROM gps_tracking 
            WHERE agent_id = ? AND is_synced = 0
            ORDER BY timestamp ASC
        """, arrayOf(agentId.toString()))

        while (cursor.moveToNext()) {
            points.add(
                GPSTrackingPoint(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id")),
                    latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                    longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                    accuracy = if (cursor.isNull(cursor.getColumnIndexOrThrow("accuracy"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")),
                    altitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("altitude"))) null
                    else cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
                    speed = if (cursor.isNull(cursor.getColumnIndexOrThrow("speed"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("speed")),
                    bearing = if (cursor.isNull(cursor.getColumnIndexOrThrow("bearing"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("bearing")),
                    timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp")),
                    activityType = cursor.getString(cursor.getColumnIndexOrThrow("activity_type")),
                    isSynced = false,
                    syncedAt = null
                )
            )
        }

        cursor.close()
        return points
    }

    fun deleteOldGPSPoints(daysToKeep: Int = 30): Int {
        val db = writableDatabase

        val calendar = Calendar.getInstance()
        // Calendar.add with a negative day count moves back across month and year boundaries. For
        // example, daysToKeep 30 puts the cutoff 30 days before now, at the same clock time.
        calendar.add(Calendar.DAY_OF_YEAR, -daysToKeep)
        val cutoffDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(calendar.time)

        // Only points that are both older than the cutoff and already synced are removed. Unsynced
        // points are kept however old they are, so nothing unsent is deleted here.
        val rowsDeleted = db.delete(
            "gps_tracking",
            "timestamp < ? AND is_synced = 1",
            arrayOf(cutoffDate)
        )

        Log.d(TAG, "Deleted $rowsDeleted old GPS points (older than $daysToKeep days)")
        return rowsDeleted
    }

    fun clearGPSTrackingPoints(agentId: Int): Int {
        val db = writableDatabase
        // Removes all of the agent's points, including unsynced ones.
        val rowsDeleted = db.delete("gps_tracking", "agent_id = ?", arrayOf(agentId.toString()))
        Log.d(TAG, "Cleared $rowsDeleted GPS tracking points for agent $agentId")
        return rowsDeleted
    }

    fun getRecentSubmissions(limit: Int = 5): List<Submission> {
        val submissions = mutableListOf<Submission>()
        val db = readableDatabase

        // Returns the newest rows first, capped by limit through a bound parameter, with drafts
        // and synced rows included. The modification columns and server_id are not read and are
        // not passed to Submission.
        val cursor = db.rawQuery("""
            SELECT * FROM $TABLE_SUBMISSIONS
            ORDER BY collected_at DESC
            LIMIT ?
        """, arrayOf(limit.toString()))

        while (cursor.moveToNext()) {
            // agent_name may not exist in older databases
            val agentNameIndex = cursor.getColumnIndex("agent_name")
            val agentName = if (agentNameIndex >= 0 && !cursor.isNull(agentNameIndex)) {
                cursor.getString(agentNameIndex)
            } else null

            submissions.add(Submission(
                id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                formId = cursor.getInt(cursor.getColumnIndexOrThrow("form_id")),
                agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id")),
                agentName = agentName,
                jsonData = cursor.getString(cursor.getColumnIndexOrThrow("json_data")),
                latitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("latitude"))) null
                else cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                longitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("longitude"))) null
                else cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                collectedAt = cursor.getString(cursor.getColumnIndexOrThrow("collected_at")),
                isSynced = cursor.getInt(cursor.getColumnIndexOrThrow("is_synced")) == 1,
                isDraft = cursor.getInt(cursor.getColumnIndexOrThrow("is_draft")) == 1,
                syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at"))
            ))
        }

        cursor.close()
        return submissions
    }

    fun getFormById(formId: Int): Form? {
        val db = readableDatabase
        var form: Form? = null

        // Looks the form up by id with no group filter. assignment_status and zone_name are not
        // passed to Form. The other optional columns are read inside try blocks, so a column that
        // cannot be read gives null instead of an exception.
        val cursor = db.query(
            TABLE_FORMS,
            null,
            "id = ?",
            arrayOf(formId.toString()),
            null, null, null
        )

        if (cursor.moveToFirst()) {
            // Safe column access for quota fields (may not exist in DB yet)
            form = Form(
                id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                title = cursor.getString(cursor.getColumnIndexOrThrow("title")),
                description = cursor.getString(cursor.getColumnIndexOrThrow("description")),
                json_structure = cursor.getString(cursor.getColumnIndexOrThrow("json_structure")),
                quota = try { if (cursor.isNull(cursor.getColumnIndexOrThrow("quota"))) null else cursor.getInt(cursor.getColumnIndexOrThrow("quota")) } catch(e: Exception) { null },
                priority = try { cursor.getString(cursor.getColumnIndexOrThrow("priority")) } catch(e: Exception) { null },
                instructions = try { cursor.getString(cursor.getColumnIndexOrThrow("instructions")) } catch(e: Exception) { null },
                start_date = try { cursor.getString(cursor.getColumnIndexOrThrow("start_date")) } catch(e: Exception) { null },
                end_date = try { cursor.getString(cursor.getColumnIndexOrThrow("end_date")) } catch(e: Exception) { null }
            )
        }

        cursor.close()
        return form
    }

    // ═══════════════════════════════════════════════════════════════════
    // ZONE OF INTEREST - Carte statique offline
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Synchronise les zones d'une campagne dans la base locale
     * @param zones Liste des zones à synchroniser
     * @return Nombre de zones insérées/mises à jour
     */
    fun syncCampaignZones(zones: List<CampaignZone>): Int {
        // Upserts zones by id in one transaction and returns how many writes gave a positive row
        // id. Type and validation are stored as the lower-cased enum names that cursorToZone maps
        // back. Zones of the campaign that are not in the list are kept; deleteZonesForCampaign
        // removes them.
        val db = writableDatabase
        var count = 0

        db.beginTransaction()
        try {
            for (zone in zones) {
                val values = ContentValues().apply {
                    put("id", zone.id)
                    put("campaign_id", zone.campaignId)
                    put("name", zone.name)
                    put("type", zone.type.name.lowercase())
                    put("polygon_json", zone.polygonJson)
                    put("color", zone.color)
                    put("fill_opacity", zone.fillOpacity)
                    put("stroke_width", zone.strokeWidth)
                    put("validation", zone.validation.name.lowercase())
                    put("area_sqm", zone.areaSqm)
                    put("synced_at", zone.syncedAt)
                }

                // CONFLICT_REPLACE applies to the id primary key. A zone id that is already
                // stored, even under another campaign_id, is rewritten with these values.
                val rowId = db.insertWithOnConflict(
                    TABLE_CAMPAIGN_ZONES, null, values, SQLiteDatabase.CONFLICT_REPLACE
                )
                if (rowId > 0) count++
            }
            db.setTransactionSuccessful()
            Log.d(TAG, "Synced $count zones for campaign")
        } catch (e: Exception) {
            Log.e(TAG, "Error syncing zones: ${e.message}")
        } finally {
            db.endTransaction()
        }

        return count
    }

    /**
     * Récupère toutes les zones d'une campagne
     * @param campaignId ID de la campagne
     * @return Liste des zones
     */
    fun getZonesForCampaign(campaignId: Int): List<CampaignZone> {
        val zones = mutableListOf<CampaignZone>()
        val db = readableDatabase

        // ORDER BY type DESC sorts the lower-case type text in reverse, giving group, then
        // campaign, then agent.
        val cursor = db.rawQuery(
            "SELECT * FROM $TABLE_CAMPAIGN_ZONES WHERE campaign_id = ? ORDER BY type DESC",
            arrayOf(campaignId.toString())
        )

        // use closes the cursor even when cursorToZone throws.
        cursor.use {
            while (it.moveToNext()) {
                zones.add(cursorToZone(it))
            }
        }

        return zones
    }

    /**
     * Récupère les zones de la campagne active
     * @return Liste des zones de la campagne active
     */
    fun getZonesForActiveCampaign(): List<CampaignZone> {
        // With no active campaign the result is an empty list, not the zones of every campaign.
        val activeCampaign = getActiveCampaign()
        if (activeCampaign == null) {
            return emptyList()
        }
        return getZonesForCampaign(activeCampaign.campaignId)
    }

    /**
     * Supprime les zones d'une campagne
     * @param campaignId ID de la campagne
     * @return Nombre de zones supprimées
     */
    fun deleteZonesForCampaign(campaignId: Int): Int {
        // Returns the number of rows removed, which is 0 when the campaign has no zones.
        val db = writableDatabase
        return db.delete(TABLE_CAMPAIGN_ZONES, "campaign_id = ?", arrayOf(campaignId.toString()))
    }

    /**
     * Vérifie si des zones existent pour une campagne
     * @param campaignId ID de la campagne
     * @return true si des zones existent
     */
    fun hasZonesForCampaign(campaignId: Int): Boolean {
        // True when at least one zone row carries this campaign_id.
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_CAMPAIGN_ZONES WHERE campaign_id = ?",
            arrayOf(campaignId.toString())
        )
        val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor.close()
        return count > 0
    }

    /**
     * Convertit un cursor en CampaignZone
     */
    private fun cursorToZone(cursor: Cursor): CampaignZone {
        // type is NOT NULL in the schema, so lowercase is called on it directly, and an unknown
        // type becomes CAMPAIGN. validation may be NULL, and NULL or unknown text maps to NONE. A
        // NULL color falls back to the same string as the schema default, and a NULL synced_at
        // falls back to "".
        val typeStr = cursor.getString(cursor.getColumnIndexOrThrow("type"))
        val validationStr = cursor.getString(cursor.getColumnIndexOrThrow("validation"))

        return CampaignZone(
            id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
            campaignId = cursor.getInt(cursor.getColumnIndexOrThrow("campaign_id")),
            name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
            type = when (typeStr.lowercase()) {
                "campaign" -> ZoneType.CAMPAIGN
                "group" -> ZoneType.GROUP
                "agent" -> ZoneType.AGENT
                else -> ZoneType.CAMPAIGN
            },
            polygonJson = cursor.getString(cursor.getColumnIndexOrThrow("polygon_json")),
            color = cursor.getString(cursor.getColumnIndexOrThrow("color")) ?: "#3b82f6",
            fillOpacity = cursor.getFloat(cursor.getColumnIndexOrThrow("fill_opacity")),
            strokeWidth = cursor.getInt(cursor.getColumnIndexOrThrow("stroke_width")),
            validation = when (validationStr?.lowercase()) {
                "warning" -> ValidationMode.WARNING
                "strict" -> ValidationMode.STRICT
                else -> ValidationMode.NONE
            },
            areaSqm = cursor.getDouble(cursor.getColumnIndexOrThrow("area_sqm")),
            syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at")) ?: ""
        )
    }

}
