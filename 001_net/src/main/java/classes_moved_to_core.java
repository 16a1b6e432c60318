/**
 * Empty public class with no members, fields, methods or behaviour.
 */
public class classes_moved_to_core {}
