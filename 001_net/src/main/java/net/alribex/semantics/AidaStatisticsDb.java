/*
 * Reads sample mention, entity and prior rows from a PostgreSQL table and prints them.
 * printResults opens its own connection, runs simpleQuery on the dictionary table, prints each
 * row, then closes the statement and the connection.
 */
package net.alribex.semantics;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AidaStatisticsDb {

    /**
     * Returns at most two rows. On SQLException it logs and returns null. Otherwise the caller
     * owns the open Statement and must close it through the result set.
     */
    public ResultSet simpleQuery(String tableName, Connection db) {
        // table with format: mention,entity,prior
        String query = "SELECT mention, entity, prior FROM " + tableName + " LIMIT 2;";
        // Création d'une instruction SQL
        ResultSet results = null;
        try {
            Statement sql = db.createStatement();
            // Exécution de la requête
            results = sql.executeQuery(query);            
        } catch (SQLException e) {
            Logger.getLogger(PostgresConnexion.class.getName()).log(Level.SEVERE, null, e);            
        }
        return results;
    }
    
    public void printResults(){
        Connection db = PostgresConnexion.connectToPostgres("aida", "yago", "");
        ResultSet results = this.simpleQuery("dictionary", db);
        // Parcours de la ligne de données de l'éventuelle réponse 
        try {
            while (results.next()){                
                System.out.println("queryResult="
                        + results.getString("mention") 
                        + ", entity=" + results.getString("entity")
                        + ", prior=" + results.getString("prior") 
                );
            }
        } catch (SQLException ex) {
            Logger.getLogger(AidaStatisticsDb.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (results != null) {
                    // Closing the statement also closes its result set, per JDBC.
                    results.getStatement().close();
                }
                if (db != null) {
                    db.close();
                }
            } catch (SQLException ex) {
                Logger.getLogger(AidaStatisticsDb.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
    }
}
