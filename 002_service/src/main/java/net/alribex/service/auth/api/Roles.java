package net.alribex.service.auth.api;

import java.util.EnumSet;

import javax.xml.bind.annotation.XmlRootElement;

import net.alribex.service.auth.AuthService.Role;

/**
 * The roles an API key holds on one item. JAXB binds the set as a list of role names; it fills
 * the set the getter returns, so the set is never null.
 */
@XmlRootElement
public class Roles {

	/**
	 * Starts as an empty EnumSet, so a key with no roles reads as an empty set.
	 */
	private EnumSet<Role> roles = EnumSet.noneOf(Role.class);

	public Roles() {
	}

	public EnumSet<Role> getRoles() {
		return roles;
	}

	public void setRoles(EnumSet<Role> roles) {
		this.roles = roles;
	}
}
