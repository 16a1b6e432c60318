package net.alribex.semantics;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extraction.impl.AidaEntityExtractor;
import net.alribex.extraction.util.LoadProperties;

/**
 * Opens a PostgreSQL connection to the database on the host and port of the settings that
 * LoadProperties reads (settings/database_aida.properties).
 */
public class PostgresConnexion {

    /**
     * Connects to the given PostgreSQL database and prints the product name
     * and catalog term. Returns null if the connection fails.
     */
    public static Connection connectToPostgres(String database, String username, String password) {
        Connection db = null;
        try {
            // Chargement du driver JDBC pour PostgreSQL
            Class.forName("org.postgresql.Driver");
            // A failure is logged and null is returned. Callers have to check for null before
            // using the connection.
            Properties settings = new LoadProperties().getConfiguredProperties();
            db = DriverManager.getConnection("jdbc:postgresql://" + settings.getProperty(AidaEntityExtractor.HOSTNAME) + ":"
                    + settings.getProperty(AidaEntityExtractor.PORT) + "/" + database, username, password);
            DatabaseMetaData dbmd = db.getMetaData();
            System.out.println("Connection to " + dbmd.getDatabaseProductName() + " "
                    + dbmd.getCatalogTerm()+" -- (for aida and entity-domains map)"+ " successful.\n");
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(PostgresConnexion.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SQLException ex) {
            Logger.getLogger(PostgresConnexion.class.getName()).log(Level.SEVERE, null, ex);
        }        
        return db;
    }
    
}
