/*
 * Holds one crawl specification as a JAXB-bindable value object under the root element crawlSpec.
 * Plain fields are bound directly, and three nested ModuleFunction values each carry a module
 * name, a function name and a string argument map. The two parameter maps and each function's
 * argument map are hidden from JAXB with @XmlTransient. They travel instead as entry lists that
 * MapMappingUtil builds and reads through private accessors. equals and hashCode cover every
 * field, including the nested functions and both maps.
 */
package net.alribex.service.crawl.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.alribex.service.api.MapMappingUtil;

@XmlRootElement(name = "crawlSpec")
public class CrawlSpecInfo {

    /**
     * With JAXB's default access type, each public field without an annotation becomes a child
     * element named after the field, so renaming a field renames its XML element.
     */
    public String crawl_id;

    public String spec_id;

    public String summary;

    public String urlstore;

    public String organization;

    public String user_agent_short;

    public String user_agent;
    
    public ModuleFunction scoping;
    
    public ModuleFunction output_filter;
    
    public ModuleFunction urlstore_selection_function;

    public boolean reinsert;

    public boolean clear;
    
    public String submission_date;
    
    public String seeds;
    
    public String whitelist;
    
    public String blacklist;
    
    /**
     * Not written to XML as a map; its content goes out as the parameters_global element produced
     * by getParameters_global. It starts empty so a spec made with the no-argument constructor has
     * a usable map.
     */
    @XmlTransient
    public Map<String,String> parameters_global = new HashMap<String,String>();

    @XmlTransient
    public Map<String,String> parameters_local = new HashMap<String,String>();
    
    /**
     * JAXB needs this no-argument constructor to create the object before filling it; the three
     * ModuleFunction fields stay null until set.
     */
    public CrawlSpecInfo() {
		super();
	}

	/**
	 * Stores every argument as given, maps included, so the caller's map instances become this
	 * object's state. A null map replaces the default empty one, and equals and hashCode treat
	 * that null as its own value.
	 */
	public CrawlSpecInfo(String crawl_id, String spec_id, String summary,
			String urlstore, String organization, String user_agent_short,
			String user_agent, ModuleFunction scoping,
			ModuleFunction output_filter,
			ModuleFunction urlstore_selection_function, boolean reinsert,
			boolean clear, String submission_date, String seeds,
			String whitelist, String blacklist,
			Map<String, String> parameters_global,
			Map<String, String> parameters_local) {
		super();
		this.crawl_id = crawl_id;
		this.spec_id = spec_id;
		this.summary = summary;
		this.urlstore = urlstore;
		this.organization = organization;
		this.user_agent_short = user_agent_short;
		this.user_agent = user_agent;
		this.scoping = scoping;
		this.output_filter = output_filter;
		this.urlstore_selection_function = urlstore_selection_function;
		this.reinsert = reinsert;
		this.clear = clear;
		this.submission_date = submission_date;
		this.seeds = seeds;
		this.whitelist = whitelist;
		this.blacklist = blacklist;
		this.parameters_global = parameters_global;
		this.parameters_local = parameters_local;
	}
	
	/**
	 * Holds a function's argument map and shows it to JAXB only as a list of entries, through the
	 * private getArguments/setArguments pair below.
	 */
	public static class ModuleFunctionBase {
		
		/**
		 * Protected so the ModuleFunction constructor and map accessors can read and replace it;
		 * starts empty.
		 */
		@XmlTransient
	    protected Map<String,String> _arguments = new HashMap<String,String>();
		
		/**
		 * JAXB reaches this private accessor through the annotation; MapMappingUtil.toList turns
		 * the map into the entries written for the arguments property.
		 */
		@XmlElement
		private List<MapMappingUtil.Entry> getArguments() {
			return MapMappingUtil.toList(_arguments);
		}
		
		/**
		 * Replaces the field with the map MapMappingUtil.toMap builds from the unmarshalled
		 * entries, so the previous map object is dropped, not merged into.
		 */
		private void setArguments(List<MapMappingUtil.Entry> arguments) {
			_arguments = MapMappingUtil.toMap(arguments);
		}
	}
    
    /**
     * Type of the scoping, output_filter and urlstore_selection_function fields of CrawlSpecInfo.
     */
    @XmlRootElement
    public static class ModuleFunction extends ModuleFunctionBase {
    	
        public String module;
        
        public String function;
   
        public ModuleFunction() {
    		super();
    	}

		/**
		 * Keeps the argument map by reference, so later changes by the caller show up in this
		 * object and in its hashCode.
		 */
		public ModuleFunction(String module, String function,
				Map<String, String> arguments) {
			super();
			this.module = module;
			this.function = function;
			this._arguments = arguments;
		}

		@XmlTransient
		public Map<String,String> getArguments() {
			return _arguments;
		}

		public void setArguments(Map<String,String> arguments) {
			this._arguments = arguments;
		}

		/**
		 * Folds arguments, function and module with multiplier 31, with null counting as 0. With
		 * all three null the result is 31*(31*(31*1+0)+0)+0 = 29791. It must cover the same fields
		 * as equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((_arguments == null) ? 0 : _arguments.hashCode());
			result = prime * result
					+ ((function == null) ? 0 : function.hashCode());
			result = prime * result
					+ ((module == null) ? 0 : module.hashCode());
			return result;
		}

		/**
		 * Requires the exact same class, so a subclass instance never equals a ModuleFunction;
		 * argument maps compare entry by entry through Map.equals.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ModuleFunction other = (ModuleFunction) obj;
			if (_arguments == null) {
				if (other._arguments != null)
					return false;
			} else if (!_arguments.equals(other._arguments))
				return false;
			if (function == null) {
				if (other.function != null)
					return false;
			} else if (!function.equals(other.function))
				return false;
			if (module == null) {
				if (other.module != null)
					return false;
			} else if (!module.equals(other.module))
				return false;
			return true;
		}
		
    }
    
    /**
     * Builds the entry list from parameters_global through MapMappingUtil.toList each time JAXB
     * reads it, giving the parameters_global element.
     */
    @XmlElement(name="parameters_global")
	private List<MapMappingUtil.Entry> getParameters_global() {
		return MapMappingUtil.toList(parameters_global);
	}
	/**
	 * Replaces the map with a freshly built one. JAXB does not call it on unmarshal: it fills the
	 * map through the list of getParameters_global (see MapMappingUtil).
	 */
	private void setParameters_global(List<MapMappingUtil.Entry> parameters_global) {
		this.parameters_global = MapMappingUtil.toMap(parameters_global);
	}
    
	@XmlElement(name="parameters_local")
	private List<MapMappingUtil.Entry> getParameters_local() {
		return MapMappingUtil.toList(parameters_local);
	}
	/**
	 * Counterpart of getParameters_local: swaps in the map rebuilt from the unmarshalled entries.
	 */
	private void setParameters_local(List<MapMappingUtil.Entry> parameters_local) {
		this.parameters_local = MapMappingUtil.toMap(parameters_local);
	}

	/**
	 * Folds all eighteen fields in alphabetical order with multiplier 31, so reordering the steps
	 * changes every value. Booleans add 1231 for true and 1237 for false, as Boolean.hashCode
	 * does. The maps and argument maps are mutable, so changing them after the spec is stored in a
	 * hash-based collection changes its hash there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((blacklist == null) ? 0 : blacklist.hashCode());
		result = prime * result + (clear ? 1231 : 1237);
		result = prime * result
				+ ((crawl_id == null) ? 0 : crawl_id.hashCode());
		result = prime * result
				+ ((organization == null) ? 0 : organization.hashCode());
		result = prime * result
				+ ((output_filter == null) ? 0 : output_filter.hashCode());
		result = prime
				* result
				+ ((parameters_global == null) ? 0 : parameters_global
						.hashCode());
		result = prime
				* result
				+ ((parameters_local == null) ? 0 : parameters_local.hashCode());
		result = prime * result + (reinsert ? 1231 : 1237);
		result = prime * result + ((scoping == null) ? 0 : scoping.hashCode());
		result = prime * result + ((seeds == null) ? 0 : seeds.hashCode());
		result = prime * result + ((spec_id == null) ? 0 : spec_id.hashCode());
		result = prime
				* result
				+ ((submission_date == null) ? 0 : submission_date.hashCode());
		result = prime * result + ((summary == null) ? 0 : summary.hashCode());
		result = prime * result
				+ ((urlstore == null) ? 0 : urlstore.hashCode());
		result = prime
				* result
				+ ((urlstore_selection_function == null) ? 0
						: urlstore_selection_function.hashCode());
		result = prime * result
				+ ((user_agent == null) ? 0 : user_agent.hashCode());
		result = prime
				* result
				+ ((user_agent_short == null) ? 0 : user_agent_short.hashCode());
		result = prime * result
				+ ((whitelist == null) ? 0 : whitelist.hashCode());
		return result;
	}

	/**
	 * Checks the same eighteen fields as hashCode and stops at the first difference. Nested
	 * functions use ModuleFunction.equals, so specs whose functions differ only in arguments are
	 * unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CrawlSpecInfo other = (CrawlSpecInfo) obj;
		if (blacklist == null) {
			if (other.blacklist != null)
				return false;
		} else if (!blacklist.equals(other.blacklist))
			return false;
		if (clear != other.clear)
			return false;
		if (crawl_id == null) {
			if (other.crawl_id != null)
				return false;
		} else if (!crawl_id.equals(other.crawl_id))
			return false;
		if (organization == null) {
			if (other.organization != null)
				return false;
		} else if (!organization.equals(other.organization))
			return false;
		if (output_filter == null) {
			if (other.output_filter != null)
				return false;
		} else if (!output_filter.equals(other.output_filter))
			return false;
		if (parameters_global == null) {
			if (other.parameters_global != null)
				return false;
		} else if (!parameters_global.equals(other.parameters_global))
			return false;
		if (parameters_local == null) {
			if (other.parameters_local != null)
				return false;
		} else if (!parameters_local.equals(other.parameters_local))
			return false;
		if (reinsert != other.reinsert)
			return false;
		if (scoping == null) {
			if (other.scoping != null)
				return false;
		} else if (!scoping.equals(other.scoping))
			return false;
		if (seeds == null) {
			if (other.seeds != null)
				return false;
		} else if (!seeds.equals(other.seeds))
			return false;
		if (spec_id == null) {
			if (other.spec_id != null)
				return false;
		} else if (!spec_id.equals(other.spec_id))
			return false;
		if (submission_date == null) {
			if (other.submission_date != null)
				return false;
		} else if (!submission_date.equals(other.submission_date))
			return false;
		if (summary == null) {
			if (other.summary != null)
				return false;
		} else if (!summary.equals(other.summary))
			return false;
		if (urlstore == null) {
			if (other.urlstore != null)
				return false;
		} else if (!urlstore.equals(other.urlstore))
			return false;
		if (urlstore_selection_function == null) {
			if (other.urlstore_selection_function != null)
				return false;
		} else if (!urlstore_selection_function
				.equals(other.urlstore_selection_function))
			return false;
		if (user_agent == null) {
			if (other.user_agent != null)
				return false;
		} else if (!user_agent.equals(other.user_agent))
			return false;
		if (user_agent_short == null) {
			if (other.user_agent_short != null)
				return false;
		} else if (!user_agent_short.equals(other.user_agent_short))
			return false;
		if (whitelist == null) {
			if (other.whitelist != null)
				return false;
		} else if (!whitelist.equals(other.whitelist))
			return false;
		return true;
	}
}
