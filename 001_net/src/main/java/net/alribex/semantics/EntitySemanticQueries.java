/*
 * Looks up YAGO facts in a PostgreSQL table to gather, for one entity, its Wikipedia categories
 * and the WordNet domains of those categories. setAssociatedKnowledgeAbout queries the entity's
 * objects and turns each one into a readable category name through unNormalizeCategory. It then
 * queries each raw object again as a subject and collects domains through unNormalizeDomain.
 * Results build up in two sets on the instance, read through the getters, while the connection
 * sits in a static field.
 */
package net.alribex.semantics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javatools.parsers.Char;

public class EntitySemanticQueries {

    /**
     * Static, so each constructor call replaces the connection that every instance uses.
     */
    private static Connection db;
    private static String OBJECT_FEATURE = "object";
    /**
     * These sets are never cleared, so repeated lookups on one instance merge their results.
     */
    private final HashSet<String> wordnetDomains;
    private final HashSet<String> wikiCategories;

    public EntitySemanticQueries(Connection postgresConnect) {
        db = postgresConnect;
        wordnetDomains = new HashSet<String>();
        wikiCategories = new HashSet<String>();
    }

    public void setAssociatedKnowledgeAbout(String aidaDisambiguatedEntity, String tableName) {
        
        // Only the entity lookup is bracketed here; the category lookup below passes the stored
        // object value unchanged.
        aidaDisambiguatedEntity = "<" + aidaDisambiguatedEntity + ">";
        ResultSet categories = yagoFactsQuery(aidaDisambiguatedEntity, tableName);
        // A null result means the query failed and has already been logged.
        if (categories == null) {
            return;
        }

        try {
            while (categories.next()) {
                String category = categories.getString(OBJECT_FEATURE);
                if (category == null || category.isEmpty()) {
                    continue;
                }
                //check if category is wikicategory, eliminating others like wordnet_synsets types
                String ncateg = unNormalizeCategory(category);
                // WordNet types come back empty from unNormalizeCategory and are not added, but
                // their raw value is still queried for domains below.
                if(!ncateg.isEmpty()){
                    wikiCategories.add(ncateg);
                }
                //find the domains that apply to categories (may be more than one)
                ResultSet domains = yagoFactsQuery(category, tableName);
                if (domains == null) {
                    continue;
                }
                
                try {
                    while (domains.next()) {                    
                        String domain=domains.getString(OBJECT_FEATURE);
                        String ndomain = unNormalizeDomain(domain);
                        // The generic "factotum" domain is skipped.
                        if(!ndomain.equals("factotum")){
                            wordnetDomains.add(ndomain);
                        }
                        
                    }
                } finally {
                    // Each inner statement is closed before the next category is read, so
                    // statements do not accumulate on the connection.
                    domains.getStatement().close();
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(EntitySemanticQueries.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // Closing the outer statement also releases the categories result set.
                categories.getStatement().close();
            } catch (SQLException ex) {
                Logger.getLogger(EntitySemanticQueries.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Example: "<wikicategory_French_footballers>" becomes "French footballers", while any
     * "<wordnet_...>" value becomes empty so callers can drop it. Backslash escapes are decoded
     * before underscores become spaces.
     */
    public static String unNormalizeCategory(String wn){
        wn=wn.replaceAll("[<>]", "");
        if(wn.startsWith("wordnet_")){
            return "";
        }
        else if(wn.startsWith("wikicategory_")){
            wn = wn.substring("wikicategory_".length());
        }    
        return Char.decodeBackslash(wn).replace('_', ' ');
    }
    
    /**
     * Example: "<wordnetDomain_sport>" becomes "sport". Values without that prefix only lose their
     * brackets, then get decoded and have underscores turned into spaces.
     */
    public static String unNormalizeDomain(String wn){
        wn=wn.replaceAll("[<>]", "");
        if(wn.startsWith("wordnetDomain_")){
            wn = wn.replace("wordnetDomain_" , "");
        }
        return Char.decodeBackslash(wn).replace('_', ' ');
    }
    
    /**
     * Maps a YAGO2 safe identifier to the original entity by substituting
     * backslashes, underscores and unicode markup
     */
    public static String unEntity(String s) {
        s = s.replaceAll("[<>]", "");
        return Char.decodeBackslash(s).replace('_', ' ');
    }
    
    /**
     * The subject is bound as a parameter, while the table name goes straight into the SQL text.
     * Returns null after logging on SQLException. Otherwise the caller must close the statement
     * through getStatement().
     */
    public ResultSet yagoFactsQuery(String subject, String table) {
        
        // Construction de la requête SQL
        String query = "SELECT object FROM " + table + " WHERE subject = ?;";
        // Création d’une instruction SQL
        ResultSet results = null;
        try {
            PreparedStatement sql = db.prepareStatement(query);
            sql.setString(1, subject);
            // Exécution de la requête
            results = sql.executeQuery();
            
        } catch (SQLException e) {
            Logger.getLogger(EntitySemanticQueries.class.getName()).log(Level.SEVERE, null, e);
        }
        
        return results;
    }
    
    //GETTERS
    public HashSet<String> getWordnetDomains() {
        return this.wordnetDomains;
    }
    
    public HashSet<String> getWikiCategories() {
        return this.wikiCategories;
    }
    
    /**
     * Prints the categories and domains found in yagofacts for one sample entity.
     */
    public static void main (String args[]) {
        String decoded = "Karim_Benzema";
        String TABLE_NAME = "yagofacts";
        
        Connection postgres = PostgresConnexion.connectToPostgres("aida", "yago", "DB_PASSWORD_PLACEHOLDER");
                
        EntitySemanticQueries perEntity = new EntitySemanticQueries(postgres);
        //add entity name, category, and domain
        perEntity.setAssociatedKnowledgeAbout(decoded, "yagofacts");
        
        System.out.println("through yagofacts :: wikicategories="+perEntity.getWikiCategories().toString()+"\nwordnetDomains="+perEntity.getWordnetDomains());
    }
}
