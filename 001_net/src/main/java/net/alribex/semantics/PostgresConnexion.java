package net.alribex.semantics;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens a PostgreSQL connection through the JDBC URL jdbc:postgresql:database, which uses the
 * driver's default host and port.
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
            db = DriverManager.getConnection("jdbc:postgresql:" + database,username,password);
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
