-- The tables that the semantic queries read, in the database of database_aida.properties.
-- YAGO facts (EntitySemanticQueries): an entity's WordNet types and Wiki categories
-- ('<Karim_Benzema>', '<wikicategory_French_footballers>'), and the WordNet domains of each
-- type or category ('<wikicategory_French_footballers>', '<wordnetDomain_sport>').
CREATE TABLE yagofacts (subject TEXT NOT NULL, object TEXT NOT NULL);
CREATE INDEX yagofacts_subject ON yagofacts (subject);
-- AIDA's dictionary (AidaStatisticsDb): the entities a mention may name, with their prior.
CREATE TABLE dictionary (mention TEXT NOT NULL, entity TEXT NOT NULL, prior DOUBLE PRECISION);
