package com.ralrivo.karabayani.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.ralrivo.karabayani.data.models.CurrentUserInfo
import com.ralrivo.karabayani.data.models.UserRole

/**
 * Owns the local SQLite schema. It creates all tables on first open, migrates older versions step
 * by step, can drop and rebuild everything, and reads the connected user's row.
 */
class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Table names shared with code that queries these tables. Renaming one changes the SQL in
     * onCreate, onUpgrade and dropAllTables at the same time.
     */
    companion object {
        private const val TAG = "DatabaseHelper"
        const val DATABASE_NAME = "karabayani.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on existing
         * installs. Fresh installs only run onCreate, so both paths must end with the same schema.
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
        const val TABLE_SUBMISSIONS = "submissions"
        const val TABLE_SYNC_METADATA = "sync_metadata"
        const val TABLE_ACTIVE_CAMPAIGN = "active_campaign"
        
        // Tables utilisateur connecté
        const val TABLE_CURRENT_USER = "current_user"
        const val TABLE_CAMPAIGN_SUPERVISORS = "campaign_supervisors"
        const val TABLE_SUPERVISORS = "supervisors"
        
        // GPS Tracking
        const val TABLE_GPS_TRACKING = "gps_tracking"
        
        // Zones géographiques (polygones)
        const val TABLE_CAMPAIGN_ZONES = "campaign_zones"
    }

    /**
     * This runs only when no database file exists, or from resetDatabase after every table has
     * been dropped. Plain CREATE TABLE and CREATE INDEX are used, so each of them throws if its
     * name is still present.
     */
    override fun onCreate(db: SQLiteDatabase) {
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
        // These index names are reused by the version 8 upgrade. On a fresh database that upgrade
        // never runs, so there is no clash.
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
        db.execSQL("CREATE INDEX idx_zones_type ON $TABLE_CAMPAIGN_ZONES(type)")
        
        Log.d(TAG, "Database tables created successfully")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d(TAG, "Upgrading database from $oldVersion to $newVersion")
        
        // The blocks run one after another and are cumulative. Upgrading from version 10, for
        // example, runs the 11, 12 and 13 blocks in that order. A new schema change needs a new
        // block here, with the same change in onCreate and a higher DATABASE_VERSION.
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
        
        // Only adds the table. CREATE TABLE IF NOT EXISTS leaves an existing synced_campaigns
        // untouched, with whatever columns it already has.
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
        
        if (oldVersion < 4) {
            // Ajouter les colonnes campaign_id et group_code à forms
            try {
                // These three ALTERs share one try. The first that throws skips the ones after it,
                // and the warning is the only trace of that.
                db.execSQL("ALTER TABLE $TABLE_FORMS ADD COLUMN campaign_id INTEGER")
                db.execSQL("ALTER TABLE $TABLE_FORMS ADD COLUMN group_code TEXT")
                db.execSQL("ALTER TABLE $TABLE_FORMS ADD COLUMN downloaded_at TEXT DEFAULT CURRENT_TIMESTAMP")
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
        
        if (oldVersion < 5) {
            // Ajouter les colonnes status et device_info à field_agents
            try {
                // Each column has its own try, so one that already exists does not prevent the
                // next from being added.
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
        
        // This re-adds the version 5 columns as well. Each column has its own try, so a column
        // that already exists only logs and the remaining ones are still added. From version 4,
        // for example, status, device_info and synchronized_at are added at version 5 and fail
        // harmlessly here.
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
                    // This takes the column name from the first word of the definition. For
                    // example, "status TEXT DEFAULT 'actif'" gives "status". It is only used for
                    // the log line.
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
        
        // IF NOT EXISTS keeps an existing gps_tracking table as it is. Only its indexes are
        // attempted below.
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
                // Plain CREATE INDEX throws if the name exists. The try lets the upgrade continue
                // when the table and indexes were already there.
                db.execSQL("CREATE INDEX idx_gps_agent_timestamp ON $TABLE_GPS_TRACKING(agent_id, timestamp)")
                db.execSQL("CREATE INDEX idx_gps_timestamp ON $TABLE_GPS_TRACKING(timestamp)")
                db.execSQL("CREATE INDEX idx_gps_synced ON $TABLE_GPS_TRACKING(is_synced)")
            } catch (e: Exception) {
                Log.d(TAG, "Indexes might already exist: ${e.message}")
            }
            Log.d(TAG, "Upgraded to version 8: Added GPS tracking table")
        }
        
        // Databases that reached version 6 without is_active get it here. The default 1 marks
        // existing agents as active.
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
        
        if (oldVersion < 11) {
            // Ajouter is_modified, modified_by, modified_at à submissions
            try {
                // These three ALTERs share one try, so if is_modified already exists, modified_by
                // and modified_at are not attempted either.
                db.execSQL("ALTER TABLE $TABLE_SUBMISSIONS ADD COLUMN is_modified INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE $TABLE_SUBMISSIONS ADD COLUMN modified_by TEXT")
                db.execSQL("ALTER TABLE $TABLE_SUBMISSIONS ADD COLUMN modified_at TEXT")
                Log.d(TAG, "Colonnes is_modified, modified_by, modified_at ajoutées à submissions")
            } catch (e: Exception) {
                Log.d(TAG, "Colonnes de modification existent déjà: ${e.message}")
            }
            Log.d(TAG, "Upgraded to version 11: Added modification tracking to submissions")
        }
        
        if (oldVersion < 12) {
            // Ajouter server_id à submissions pour suivre l'ID sur le serveur
            try {
                // Rows that existed before this version get NULL in server_id.
                db.execSQL("ALTER TABLE $TABLE_SUBMISSIONS ADD COLUMN server_id INTEGER DEFAULT NULL")
                Log.d(TAG, "Colonne server_id ajoutée à submissions")
            } catch (e: Exception) {
                Log.d(TAG, "Colonne server_id existe déjà: ${e.message}")
            }
            Log.d(TAG, "Upgraded to version 12: Added server_id for sync tracking")
        }
        
        // A failure in this block is only logged. onUpgrade still returns normally, so the helper
        // stores version 13 and never runs this block again on that device.
        if (oldVersion < 13) {
            // Ajouter la table campaign_zones pour les zones géographiques
            try {
                // IF NOT EXISTS on the table and both indexes makes this block safe to run when
                // campaign_zones is already present.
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
        // This must name every table that onCreate creates. resetDatabase runs onCreate straight
        // after, and any table left behind makes its CREATE TABLE throw.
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
        // Tables are dropped before onCreate runs, because onCreate cannot create over existing
        // tables. The stored database version is unchanged, and onCreate inserts the default local
        // user again.
        val db = writableDatabase
        dropAllTables(db)
        onCreate(db)
        Log.d(TAG, "Database reset complete")
    }
    
    // ✅ Vérifier si l'utilisateur est synchronisé
    fun isUserSynchronized(): Boolean {
        // Returns true when current_user holds any row, whatever its id. getCurrentUser reads only
        // the row with id 1.
        val cursor = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_CURRENT_USER", null
        )
        // An empty result counts as zero, so this returns false.
        val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor.close()
        return count > 0
    }
    
    // ✅ Récupérer les infos de l'utilisateur connecté
    // user_role "supervisor" → SUPERVISOR, toute autre valeur → AGENT
    // agent_id vaut null s'il n'est pas strictement positif
    fun getCurrentUser(): CurrentUserInfo? {
        // Reads the single row with id 1, the default id in the current_user table. Returns null
        // when that row is absent.
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_CURRENT_USER WHERE id = 1", null)
        
        return if (cursor.moveToFirst()) {
            // A NULL user_role gives null here. Since null is not "supervisor", it maps to AGENT.
            val roleStr = cursor.getString(cursor.getColumnIndexOrThrow("user_role"))
            val role = if (roleStr == "supervisor") UserRole.SUPERVISOR else UserRole.AGENT
            // For a NULL column, SQLite cursors return 0 from getInt. A missing agent_id therefore
            // becomes 0, and then null below. supervisor_id and campaign_supervisor_id stay 0 when
            // NULL.
            val agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id"))
            val supervisorId = cursor.getInt(cursor.getColumnIndexOrThrow("supervisor_id"))
            val campaignSupervisorId = cursor.getInt(cursor.getColumnIndexOrThrow("campaign_supervisor_id"))
            val groupCode = cursor.getString(cursor.getColumnIndexOrThrow("group_code"))
            
            // Every value has already been copied into locals, so the cursor can be closed before
            // the object is built.
            cursor.close()
            CurrentUserInfo(
                role = role,
                agentId = if (agentId > 0) agentId else null,
                supervisorId = supervisorId,
                campaignSupervisorId = campaignSupervisorId,
                groupCode = groupCode
            )
        } else {
            // The cursor is closed on both branches. No row gives null, not an empty user.
            cursor.close()
            null
        }
    }
}
