package net.alribex.service;

/**
 * Defines a service API, e.g.
 * - an extract API interface
 * - an analyse API interface
 * - aso.
 *
 */
public interface Service {
  //Markup
}
