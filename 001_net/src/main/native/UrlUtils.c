/*
 * libUrlUtils: the native side of net.alribex.utils.url (the entry points of UrlUtilsProxyJNI).
 * Built by 001_net/pom.xml with gcc into
 * target/classes/net/alribex/utils/url/native/<os.name>-<os.arch>/libUrlUtils.so, where JNIModule looks.
 *
 * A URL is split as RFC 3986 appendix B does: scheme ":" "//" authority path ["?" query] ["#" fragment].
 * Following RFC 1808, the "parameters" of a URL are what follows the first ';' of its path,
 * separated by ';'; the "queries" are the '&'-separated items of the query.
 *
 * Choices (what the Java comments and callers leave open):
 * - Default canonicalization rules: every rule from REMOVE_USERNAME_PASSWORD to REMOVE_FRAGMENT except
 *   HOSTNAME_IS_REVERSED and OUTPUT_REVERSED_HOSTNAME (0x1FFF9; callers drop REMOVE_WWW with "^ 8" and
 *   compare the result with 0x1fff1).
 * - Default normalization rules: UPCASE_PERCENT_ENCODING | REMOVE_FRAGMENT.
 * - Default session ID keys (used when no list is given): *sessionid*, *session_id*, *sessid*, cfid,
 *   cftoken. A given list replaces them. TREAT_SID_AS_SESSIONID adds the key "sid". Keys compare in lower
 *   case; '*' is a wildcard only at the start and/or end of a key.
 * - Default acceptable schemes (used when no list is given): http, https. Schemes compare in lower case.
 * - Always done: surrounding whitespace trimmed, scheme and host lower-cased, dot segments removed, an
 *   empty path after a host becomes "/", port leading zeros and the scheme's default port (http 80,
 *   https 443, ftp 21) removed.
 * - REMOVE_WWW drops a leading "www." only when a dot is left in the host; REMOVE_DECIMAL_SUFFIX_FROM_WWW
 *   turns "www<digits>." into "www." (both together drop it). WHITESPACE_TO_PLUS works on path and query.
 *   With both percent-encoding rules, upper case wins. Sorting compares keys, then values unless the
 *   PRESERVE_* rule keeps the original order of values of equal keys; empty items are dropped then.
 * - canonicalize needs an absolute URL with a host and returns null otherwise. normalize resolves the URL
 *   against the base (RFC 3986 5.2); a reference starting with "//" and no usable base gets "http:".
 *   A URL that cannot be made absolute, or whose scheme is not acceptable, gives "" (as documented);
 *   normalizeCanonicalize resolves, checks the scheme, then canonicalizes with the given rules.
 * - A null URL throws NullPointerException; a null base URL counts as none; null array items are skipped.
 * - Out of memory aborts the process.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define REMOVE_USERNAME_PASSWORD 1
#define HOSTNAME_IS_REVERSED 2
#define OUTPUT_REVERSED_HOSTNAME 4
#define REMOVE_WWW 8
#define REMOVE_DECIMAL_SUFFIX_FROM_WWW 16
#define REMOVE_TAIL_DOTS_FROM_HOSTNAME 32
#define WHITESPACE_TO_PLUS 64
#define REMOVE_DOUBLE_SLASH 128
#define DOWNCASE_PATH 256
#define SORT_PARAMETERS 512
#define PRESERVE_PARAMETER_VALUE_ORDER 1024
#define REMOVE_SESSIONID_FROM_PARAMETERS 2048
#define SORT_QUERIES 4096
#define PRESERVE_QUERY_VALUE_ORDER 8192
#define DOWNCASE_QUERIES 16384
#define REMOVE_SESSIONID_FROM_QUERIES 32768
#define REMOVE_FRAGMENT 65536
#define DOWNCASE_PERCENT_ENCODING 131072
#define UPCASE_PERCENT_ENCODING 262144
#define TREAT_SID_AS_SESSIONID 524288

#define DEFAULT_CANONICALIZATION_RULES 0x1FFF9
#define DEFAULT_NORMALIZATION_RULES (UPCASE_PERCENT_ENCODING | REMOVE_FRAGMENT)

static const char *DEFAULT_SESSION_KEYS[] = { "*sessionid*", "*session_id*", "*sessid*", "cfid", "cftoken", NULL };
static const char *DEFAULT_SCHEMES[] = { "http", "https", NULL };

typedef struct { char **v; int n; } strlist;
typedef struct { int rules; strlist keys; } canonicalizer;
typedef struct { int rules; strlist schemes, keys; char *base; } normalizer;
/* the parts of a URL; NULL means absent, path is never NULL */
typedef struct { char *scheme, *auth, *path, *query, *frag; } url_t;
typedef struct { char *s; size_t n, cap; } sb_t;

static void *xmalloc(size_t n) {
	void *p = malloc(n ? n : 1);
	if (!p) { fputs("libUrlUtils: out of memory\n", stderr); abort(); }
	return p;
}

static char *dupn(const char *s, size_t n) {
	char *p = xmalloc(n + 1);
	memcpy(p, s, n);
	p[n] = 0;
	return p;
}

static char *dup(const char *s) { return s ? dupn(s, strlen(s)) : NULL; }

static int lower(int c) { return c >= 'A' && c <= 'Z' ? c + 32 : c; }
static int is_alpha(int c) { return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'); }
static int is_digit(int c) { return c >= '0' && c <= '9'; }
static int is_hex(int c) { return is_digit(c) || (lower(c) >= 'a' && lower(c) <= 'f'); }
static int is_space(int c) { return c == ' ' || (c >= '\t' && c <= '\r'); }

static void lower_str(char *s) { for (; s && *s; s++) *s = (char) lower((unsigned char) *s); }

static void sb_add(sb_t *b, const char *s, size_t n) {
	if (b->n + n + 1 > b->cap) {
		char *p;
		b->cap = (b->n + n + 1) * 2;
		p = realloc(b->s, b->cap);
		if (!p) { fputs("libUrlUtils: out of memory\n", stderr); abort(); }
		b->s = p;
	}
	memcpy(b->s + b->n, s, n);
	b->n += n;
	b->s[b->n] = 0;
}

static void sb_str(sb_t *b, const char *s) { sb_add(b, s, strlen(s)); }

/* a copy of s without surrounding whitespace and control characters */
static char *trim(const char *s) {
	size_t n;
	while (*s && (unsigned char) *s <= ' ') s++;
	n = strlen(s);
	while (n > 0 && (unsigned char) s[n - 1] <= ' ') n--;
	return dupn(s, n);
}

static void sl_free(strlist *l) {
	int i;
	for (i = 0; i < l->n; i++) free(l->v[i]);
	free(l->v);
	l->v = NULL;
	l->n = 0;
}

/* a lower-case copy of the Java array, or of defaults when the array is null */
static strlist sl_make(JNIEnv *env, jobjectArray arr, const char **defaults) {
	strlist l;
	int i, n = 0;
	if (arr) n = (*env)->GetArrayLength(env, arr);
	else while (defaults[n]) n++;
	l.v = xmalloc(sizeof(char *) * n);
	l.n = 0;
	for (i = 0; i < n; i++) {
		if (arr) {
			jstring js = (jstring) (*env)->GetObjectArrayElement(env, arr, i);
			const char *c;
			if (!js) continue;
			c = (*env)->GetStringUTFChars(env, js, NULL);
			if (c) {
				l.v[l.n] = dup(c);
				(*env)->ReleaseStringUTFChars(env, js, c);
				lower_str(l.v[l.n++]);
			}
			(*env)->DeleteLocalRef(env, js);
		} else
			l.v[l.n++] = dup(defaults[i]);
	}
	return l;
}

static void url_free(url_t *u) {
	free(u->scheme); free(u->auth); free(u->path); free(u->query); free(u->frag);
	memset(u, 0, sizeof *u);
}

static void url_parse(const char *s, url_t *u) {
	const char *e = s + strcspn(s, ":/?#"), *c;
	memset(u, 0, sizeof *u);
	if (*e == ':' && is_alpha((unsigned char) *s)) {
		for (c = s; c < e && (is_alpha((unsigned char) *c) || is_digit(*c) || *c == '+' || *c == '-' || *c == '.'); c++)
			;
		if (c == e) {
			u->scheme = dupn(s, e - s);
			lower_str(u->scheme);
			s = e + 1;
		}
	}
	if (s[0] == '/' && s[1] == '/') {
		s += 2;
		e = s + strcspn(s, "/?#");
		u->auth = dupn(s, e - s);
		s = e;
	}
	e = s + strcspn(s, "?#");
	u->path = dupn(s, e - s);
	s = e;
	if (*s == '?') {
		s++;
		e = s + strcspn(s, "#");
		u->query = dupn(s, e - s);
		s = e;
	}
	if (*s == '#') u->frag = dup(s + 1);
}

/* RFC 3986 5.2.4 */
static char *remove_dots(const char *in) {
	char *out = xmalloc(strlen(in) + 1);
	size_t o = 0;
	while (*in) {
		if (!strncmp(in, "../", 3)) in += 3;
		else if (!strncmp(in, "./", 2) || !strncmp(in, "/./", 3)) in += 2;
		else if (!strcmp(in, "/.")) in = "/";
		else if (!strncmp(in, "/../", 4) || !strcmp(in, "/..")) {
			in = in[3] ? in + 3 : "/";
			while (o > 0 && out[o - 1] != '/') o--;
			if (o > 0) o--;
		} else if (!strcmp(in, ".") || !strcmp(in, "..")) break;
		else {
			do out[o++] = *in++; while (*in && *in != '/');
		}
	}
	out[o] = 0;
	return out;
}

/* RFC 3986 5.2.2 (non-strict): resolves r against b (b may be NULL); returns 0 when t stays relative */
static int resolve(const url_t *b, const url_t *r, url_t *t) {
	memset(t, 0, sizeof *t);
	if (r->scheme || r->auth) {
		t->scheme = dup(r->scheme ? r->scheme : b && b->scheme ? b->scheme : "http");
		t->auth = dup(r->auth);
		t->path = remove_dots(r->path);
		t->query = dup(r->query);
	} else {
		if (!b || !b->scheme) return 0;
		t->scheme = dup(b->scheme);
		t->auth = dup(b->auth);
		if (!*r->path) {
			t->path = dup(b->path);
			t->query = dup(r->query ? r->query : b->query);
		} else {
			if (*r->path == '/') t->path = remove_dots(r->path);
			else {
				/* merge, 5.2.3 */
				const char *slash = strrchr(b->path, '/');
				sb_t m = { 0 };
				if (b->auth && !*b->path) sb_str(&m, "/");
				else if (slash) sb_add(&m, b->path, slash - b->path + 1);
				sb_str(&m, r->path);
				t->path = remove_dots(m.s);
				free(m.s);
			}
			t->query = dup(r->query);
		}
	}
	t->frag = dup(r->frag);
	return 1;
}

/* reverses the labels of a host name in place: "www.example.com" <-> "com.example.www" */
static void reverse_labels(char *h) {
	size_t n = strlen(h), i, j, k;
	char c;
	for (i = 0, j = n; i + 1 < j; i++, j--) { c = h[i]; h[i] = h[j - 1]; h[j - 1] = c; }
	for (i = 0; i <= n; i = k + 1) {
		for (k = i; k < n && h[k] != '.'; k++)
			;
		for (j = k; i + 1 < j; i++, j--) { c = h[i]; h[i] = h[j - 1]; h[j - 1] = c; }
	}
}


/* key is in lower case; a pattern may start and/or end with the wildcard '*' */
static int key_matches(const char *key, size_t klen, const char *pat) {
	size_t pl = strlen(pat), i;
	int lead = pl > 0 && pat[0] == '*', trail;
	if (lead) { pat++; pl--; }
	trail = pl > 0 && pat[pl - 1] == '*';
	if (trail) pl--;
	if (pl > klen) return 0;
	if (lead && trail) {
		for (i = 0; i + pl <= klen; i++) if (!memcmp(key + i, pat, pl)) return 1;
		return 0;
	}
	if (lead) return !memcmp(key + klen - pl, pat, pl);
	if (trail) return !memcmp(key, pat, pl);
	return pl == klen && !memcmp(key, pat, pl);
}

static int is_session_key(const char *item, size_t klen, const strlist *keys, int sid) {
	char *key = dupn(item, klen);
	int i, found;
	lower_str(key);
	found = sid && !strcmp(key, "sid");
	for (i = 0; !found && i < keys->n; i++) found = key_matches(key, klen, keys->v[i]);
	free(key);
	return found;
}

typedef struct { const char *s; size_t len, klen; int idx; } item_t;

static int cmp_key(const item_t *a, const item_t *b) {
	int c = memcmp(a->s, b->s, a->klen < b->klen ? a->klen : b->klen);
	return c ? c : a->klen < b->klen ? -1 : a->klen > b->klen ? 1 : 0;
}

static int cmp_key_order(const void *x, const void *y) {
	const item_t *a = x, *b = y;
	int c = cmp_key(a, b);
	return c ? c : a->idx - b->idx;
}

static int cmp_key_value(const void *x, const void *y) {
	const item_t *a = x, *b = y;
	size_t al = a->len - a->klen, bl = b->len - b->klen;
	int c = cmp_key(a, b);
	if (!c) c = memcmp(a->s + a->klen, b->s + b->klen, al < bl ? al : bl);
	if (!c) c = al < bl ? -1 : al > bl ? 1 : 0;
	return c ? c : a->idx - b->idx;
}

/* splits s on sep, drops empty and (if remove) session ID items, sorts (if sort), writes them joined by sep */
static void items(sb_t *out, const char *s, char sep, int remove, int sort, int preserve,
		const strlist *keys, int sid) {
	size_t n = 1, len;
	int count = 0, i;
	const char *p;
	char seps[2];
	item_t *v;
	seps[0] = sep;
	seps[1] = 0;
	for (p = s; *p; p++) if (*p == sep) n++;
	v = xmalloc(sizeof(item_t) * n);
	for (p = s; ; p += len + 1) {
		item_t it;
		len = strcspn(p, seps);
		it.s = p;
		it.len = len;
		it.klen = strcspn(p, "=");
		if (it.klen > len) it.klen = len;
		it.idx = count;
		if (len && !(remove && is_session_key(p, it.klen, keys, sid))) v[count++] = it;
		if (!p[len]) break;
	}
	if (sort) qsort(v, count, sizeof(item_t), preserve ? cmp_key_order : cmp_key_value);
	for (i = 0; i < count; i++) {
		if (i) sb_add(out, &sep, 1);
		sb_add(out, v[i].s, v[i].len);
	}
	free(v);
}

static const char *default_port(const char *scheme) {
	if (!strcmp(scheme, "http")) return "80";
	if (!strcmp(scheme, "https")) return "443";
	if (!strcmp(scheme, "ftp")) return "21";
	return "";
}

/* writes "//" and the authority of u with the host rules applied; returns 0 if it is malformed */
static int authority(sb_t *out, const url_t *u, int rules, int need_host) {
	const char *a = u->auth, *at = strrchr(a, '@'), *h = at ? at + 1 : a, *e, *port, *p;
	char *host, *q;
	size_t n;
	if (*h == '[') {
		if (!(e = strchr(h, ']'))) return 0;
		e++;
	} else
		e = h + strcspn(h, ":");
	if (*e && *e != ':') return 0;
	port = *e ? e + 1 : e;
	for (p = port; *p; p++) if (!is_digit(*p)) return 0;
	while (*port == '0' && port[1]) port++;
	host = dupn(h, e - h);
	lower_str(host);
	if (*host != '[') {
		if (rules & HOSTNAME_IS_REVERSED) reverse_labels(host);
		if (rules & REMOVE_TAIL_DOTS_FROM_HOSTNAME)
			for (n = strlen(host); n > 0 && host[n - 1] == '.'; ) host[--n] = 0;
		if ((rules & REMOVE_DECIMAL_SUFFIX_FROM_WWW) && !strncmp(host, "www", 3) && is_digit(host[3])) {
			for (q = host + 3; is_digit(*q); q++)
				;
			if (*q == '.') memmove(host + 3, q, strlen(q) + 1);
		}
		if ((rules & REMOVE_WWW) && !strncmp(host, "www.", 4) && strchr(host + 4, '.'))
			memmove(host, host + 4, strlen(host + 4) + 1);
		if (rules & OUTPUT_REVERSED_HOSTNAME) reverse_labels(host);
	}
	if (need_host && !*host) {
		free(host);
		return 0;
	}
	sb_str(out, "//");
	if (at && !(rules & REMOVE_USERNAME_PASSWORD)) sb_add(out, a, at - a + 1);
	sb_str(out, host);
	if (*port && strcmp(port, default_port(u->scheme))) {
		sb_str(out, ":");
		sb_str(out, port);
	}
	free(host);
	return 1;
}

/* the absolute URL u (scheme present, dot segments removed) written out with the rules applied;
   NULL if it is malformed or, with need_host, has no host */
static char *finish(const url_t *u, int rules, const strlist *keys, int need_host) {
	sb_t out = { 0 };
	char *path = dup(u->path), *params, *query = dup(u->query), *r, *w;
	int sid = (rules & TREAT_SID_AS_SESSIONID) != 0;
	size_t start, before;
	sb_str(&out, u->scheme);
	sb_str(&out, ":");
	if (u->auth ? !authority(&out, u, rules, need_host) : need_host) {
		free(out.s);
		free(path);
		free(query);
		return NULL;
	}
	start = out.n;
	if (rules & WHITESPACE_TO_PLUS) {
		for (w = path; *w; w++) if (is_space(*w)) *w = '+';
		for (w = query; w && *w; w++) if (is_space(*w)) *w = '+';
	}
	if ((params = strchr(path, ';'))) *params++ = 0;
	if (rules & REMOVE_DOUBLE_SLASH) {
		for (r = w = path; *r; r++) if (*r != '/' || w == path || w[-1] != '/') *w++ = *r;
		*w = 0;
	}
	if (rules & DOWNCASE_PATH) {
		lower_str(path);
		lower_str(params);
	}
	sb_str(&out, *path || !u->auth ? path : "/");
	if (params) {
		before = out.n;
		sb_str(&out, ";");
		if (rules & (SORT_PARAMETERS | REMOVE_SESSIONID_FROM_PARAMETERS)) {
			items(&out, params, ';', rules & REMOVE_SESSIONID_FROM_PARAMETERS, rules & SORT_PARAMETERS,
				rules & PRESERVE_PARAMETER_VALUE_ORDER, keys, sid);
			if (out.n == before + 1) out.s[out.n = before] = 0;
		} else
			sb_str(&out, params);
	}
	if (query) {
		if (rules & DOWNCASE_QUERIES) lower_str(query);
		before = out.n;
		sb_str(&out, "?");
		if (rules & (SORT_QUERIES | REMOVE_SESSIONID_FROM_QUERIES)) {
			items(&out, query, '&', rules & REMOVE_SESSIONID_FROM_QUERIES, rules & SORT_QUERIES,
				rules & PRESERVE_QUERY_VALUE_ORDER, keys, sid);
			if (out.n == before + 1) out.s[out.n = before] = 0;
		} else
			sb_str(&out, query);
	}
	if (u->frag && !(rules & REMOVE_FRAGMENT)) {
		sb_str(&out, "#");
		sb_str(&out, u->frag);
	}
	if (rules & (UPCASE_PERCENT_ENCODING | DOWNCASE_PERCENT_ENCODING))
		for (w = out.s + start; *w; w++)
			if (w[0] == '%' && is_hex(w[1]) && is_hex(w[2])) {
				int i;
				for (i = 1; i <= 2; i++)
					w[i] = (char) (rules & UPCASE_PERCENT_ENCODING ? (w[i] >= 'a' ? w[i] - 32 : w[i]) : lower(w[i]));
				w += 2;
			}
	free(path);
	free(query);
	return out.s;
}

/* NULL unless url is absolute with a host */
static char *do_canonicalize(const char *url, int rules, const strlist *keys) {
	char *s = trim(url), *res = NULL;
	url_t u, t;
	url_parse(s, &u);
	if (u.scheme && u.auth && resolve(NULL, &u, &t)) {
		res = finish(&t, rules, keys, 1);
		url_free(&t);
	}
	url_free(&u);
	free(s);
	return res;
}

/* url resolved against base (NULL or "" for none), kept if its scheme is acceptable; "" otherwise */
static char *do_normalize(const char *base, const char *url, int rules, const strlist *schemes,
		const strlist *keys, int canonical) {
	char *bs = trim(base ? base : ""), *s = trim(url), *res = NULL;
	url_t b, u, t;
	int i, ok = 0;
	url_parse(bs, &b);
	url_parse(s, &u);
	if (resolve(*bs ? &b : NULL, &u, &t)) {
		for (i = 0; i < schemes->n && !ok; i++) ok = !strcmp(schemes->v[i], t.scheme);
		if (ok) res = finish(&t, rules, keys, canonical);
		url_free(&t);
	}
	url_free(&b);
	url_free(&u);
	free(bs);
	free(s);
	return res ? res : dup("");
}

/* ---- JNI ---- */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_net_alribex_utils_url_UrlUtilsProxyJNI_##name

static void throw_npe(JNIEnv *env, const char *msg) {
	jclass c = (*env)->FindClass(env, "java/lang/NullPointerException");
	if (c) (*env)->ThrowNew(env, c, msg);
}

/* copies js into *out (NULL for a null js, which throws when required); returns 0 on a thrown exception */
static int get_str(JNIEnv *env, jstring js, char **out, int required) {
	const char *c;
	*out = NULL;
	if (!js) {
		if (required) throw_npe(env, "url is null");
		return !required;
	}
	if (!(c = (*env)->GetStringUTFChars(env, js, NULL))) return 0;
	*out = dup(c);
	(*env)->ReleaseStringUTFChars(env, js, c);
	return 1;
}

static jstring put_str(JNIEnv *env, char *s) {
	jstring r = s ? (*env)->NewStringUTF(env, s) : NULL;
	free(s);
	return r;
}

enum { CANONICALIZE, NORMALIZE, NORMALIZE_CANONICALIZE };

/* base may be given as jbase or cbase; schemes and keys arrays may be null (defaults) */
static jstring call(JNIEnv *env, int what, jstring jbase, const char *cbase, jstring jurl, int rules,
		const strlist *schemes, const strlist *keys) {
	char *base, *url, *res;
	if (!get_str(env, jbase, &base, 0)) return NULL;
	if (!get_str(env, jurl, &url, 1)) {
		free(base);
		return NULL;
	}
	res = what == CANONICALIZE ? do_canonicalize(url, rules, keys)
		: do_normalize(base ? base : cbase, url, rules, schemes, keys, what == NORMALIZE_CANONICALIZE);
	free(base);
	free(url);
	return put_str(env, res);
}

static jstring static_call(JNIEnv *env, int what, jstring base, jstring url, int rules,
		jobjectArray schemes, jobjectArray keys) {
	strlist s = sl_make(env, schemes, DEFAULT_SCHEMES), k = sl_make(env, keys, DEFAULT_SESSION_KEYS);
	jstring r = call(env, what, base, NULL, url, rules, &s, &k);
	sl_free(&s);
	sl_free(&k);
	return r;
}

static canonicalizer *canon_of(JNIEnv *env, jlong p) {
	if (!p) throw_npe(env, "the canonicalizer was deleted");
	return (canonicalizer *) (intptr_t) p;
}

static normalizer *norm_of(JNIEnv *env, jlong p) {
	if (!p) throw_npe(env, "the normalizer was deleted");
	return (normalizer *) (intptr_t) p;
}

static jlong new_canonicalizer(JNIEnv *env, int rules, jobjectArray keys) {
	canonicalizer *c = xmalloc(sizeof *c);
	c->rules = rules;
	c->keys = sl_make(env, keys, DEFAULT_SESSION_KEYS);
	return (jlong) (intptr_t) c;
}

static jlong new_normalizer(JNIEnv *env, int rules, jobjectArray schemes, jobjectArray keys) {
	normalizer *n = xmalloc(sizeof *n);
	n->rules = rules;
	n->schemes = sl_make(env, schemes, DEFAULT_SCHEMES);
	n->keys = sl_make(env, keys, DEFAULT_SESSION_KEYS);
	n->base = NULL;
	return (jlong) (intptr_t) n;
}

JNI(jlong, new_1CanonicalizerProxy_1_1SWIG_10)(JNIEnv *env, jclass cls, jint rules, jobjectArray keys) {
	return new_canonicalizer(env, rules, keys);
}

JNI(jlong, new_1CanonicalizerProxy_1_1SWIG_11)(JNIEnv *env, jclass cls, jint rules) {
	return new_canonicalizer(env, rules, NULL);
}

JNI(jlong, new_1CanonicalizerProxy_1_1SWIG_12)(JNIEnv *env, jclass cls) {
	return new_canonicalizer(env, DEFAULT_CANONICALIZATION_RULES, NULL);
}

JNI(void, delete_1CanonicalizerProxy)(JNIEnv *env, jclass cls, jlong p) {
	canonicalizer *c = (canonicalizer *) (intptr_t) p;
	if (c) {
		sl_free(&c->keys);
		free(c);
	}
}

JNI(jint, CanonicalizerProxy_1getRules)(JNIEnv *env, jclass cls, jlong p, jobject self) {
	canonicalizer *c = canon_of(env, p);
	return c ? c->rules : 0;
}

JNI(void, CanonicalizerProxy_1setRules_1_1SWIG_10)(JNIEnv *env, jclass cls, jlong p, jobject self, jint rules) {
	canonicalizer *c = canon_of(env, p);
	if (c) c->rules = rules;
}

JNI(void, CanonicalizerProxy_1setRules_1_1SWIG_11)(JNIEnv *env, jclass cls, jlong p, jobject self, jint rules,
		jboolean enable) {
	canonicalizer *c = canon_of(env, p);
	if (c) c->rules = enable ? c->rules | rules : c->rules & ~rules;
}

JNI(jstring, CanonicalizerProxy_1canonicalize_1_1SWIG_10)(JNIEnv *env, jclass cls, jlong p, jobject self, jstring url) {
	canonicalizer *c = canon_of(env, p);
	return c ? call(env, CANONICALIZE, NULL, NULL, url, c->rules, NULL, &c->keys) : NULL;
}

JNI(jstring, CanonicalizerProxy_1canonicalize_1_1SWIG_11)(JNIEnv *env, jclass cls, jlong p, jobject self, jstring url,
		jint rules) {
	canonicalizer *c = canon_of(env, p);
	return c ? call(env, CANONICALIZE, NULL, NULL, url, rules, NULL, &c->keys) : NULL;
}

JNI(jlong, new_1NormalizerProxy_1_1SWIG_10)(JNIEnv *env, jclass cls, jint rules, jobjectArray schemes,
		jobjectArray keys) {
	return new_normalizer(env, rules, schemes, keys);
}

JNI(jlong, new_1NormalizerProxy_1_1SWIG_11)(JNIEnv *env, jclass cls, jint rules, jobjectArray schemes) {
	return new_normalizer(env, rules, schemes, NULL);
}

JNI(jlong, new_1NormalizerProxy_1_1SWIG_12)(JNIEnv *env, jclass cls, jint rules) {
	return new_normalizer(env, rules, NULL, NULL);
}

JNI(jlong, new_1NormalizerProxy_1_1SWIG_13)(JNIEnv *env, jclass cls) {
	return new_normalizer(env, DEFAULT_NORMALIZATION_RULES, NULL, NULL);
}

JNI(void, delete_1NormalizerProxy)(JNIEnv *env, jclass cls, jlong p) {
	normalizer *n = (normalizer *) (intptr_t) p;
	if (n) {
		sl_free(&n->schemes);
		sl_free(&n->keys);
		free(n->base);
		free(n);
	}
}

JNI(jint, NormalizerProxy_1getRules)(JNIEnv *env, jclass cls, jlong p, jobject self) {
	normalizer *n = norm_of(env, p);
	return n ? n->rules : 0;
}

JNI(void, NormalizerProxy_1setRules_1_1SWIG_10)(JNIEnv *env, jclass cls, jlong p, jobject self, jint rules) {
	normalizer *n = norm_of(env, p);
	if (n) n->rules = rules;
}

JNI(void, NormalizerProxy_1setRules_1_1SWIG_11)(JNIEnv *env, jclass cls, jlong p, jobject self, jint rules,
		jboolean enable) {
	normalizer *n = norm_of(env, p);
	if (n) n->rules = enable ? n->rules | rules : n->rules & ~rules;
}

/* keeps the base only if it is an absolute URL */
JNI(jboolean, NormalizerProxy_1setBaseUrl)(JNIEnv *env, jclass cls, jlong p, jobject self, jstring base) {
	normalizer *n = norm_of(env, p);
	char *b;
	url_t u;
	if (!n || !get_str(env, base, &b, 1)) return JNI_FALSE;
	free(n->base);
	n->base = trim(b);
	free(b);
	url_parse(n->base, &u);
	if (!u.scheme) {
		free(n->base);
		n->base = NULL;
	}
	url_free(&u);
	return n->base ? JNI_TRUE : JNI_FALSE;
}

JNI(jstring, NormalizerProxy_1normalize_1_1SWIG_10)(JNIEnv *env, jclass cls, jlong p, jobject self, jstring url) {
	normalizer *n = norm_of(env, p);
	return n ? call(env, NORMALIZE, NULL, n->base, url, n->rules, &n->schemes, &n->keys) : NULL;
}

JNI(jstring, NormalizerProxy_1normalize_1_1SWIG_11)(JNIEnv *env, jclass cls, jlong p, jobject self, jstring url,
		jint rules) {
	normalizer *n = norm_of(env, p);
	return n ? call(env, NORMALIZE, NULL, n->base, url, rules, &n->schemes, &n->keys) : NULL;
}

JNI(jstring, NormalizerProxy_1normalize_1_1SWIG_12)(JNIEnv *env, jclass cls, jlong p, jobject self, jstring base,
		jstring url) {
	normalizer *n = norm_of(env, p);
	return n ? call(env, NORMALIZE, base, NULL, url, n->rules, &n->schemes, &n->keys) : NULL;
}

JNI(jstring, NormalizerProxy_1normalize_1_1SWIG_13)(JNIEnv *env, jclass cls, jlong p, jobject self, jstring base,
		jstring url, jint rules) {
	normalizer *n = norm_of(env, p);
	return n ? call(env, NORMALIZE, base, NULL, url, rules, &n->schemes, &n->keys) : NULL;
}

JNI(jint, DefaultCanonicalizationRules_1get)(JNIEnv *env, jclass cls) {
	return DEFAULT_CANONICALIZATION_RULES;
}

JNI(jint, DefaultNormalizationRules_1get)(JNIEnv *env, jclass cls) {
	return DEFAULT_NORMALIZATION_RULES;
}

JNI(jstring, canonicalize_1_1SWIG_10)(JNIEnv *env, jclass cls, jstring url, jint rules, jobjectArray keys) {
	return static_call(env, CANONICALIZE, NULL, url, rules, NULL, keys);
}

JNI(jstring, canonicalize_1_1SWIG_11)(JNIEnv *env, jclass cls, jstring url, jint rules) {
	return static_call(env, CANONICALIZE, NULL, url, rules, NULL, NULL);
}

JNI(jstring, canonicalize_1_1SWIG_12)(JNIEnv *env, jclass cls, jstring url) {
	return static_call(env, CANONICALIZE, NULL, url, DEFAULT_CANONICALIZATION_RULES, NULL, NULL);
}

JNI(jstring, normalize_1_1SWIG_10)(JNIEnv *env, jclass cls, jstring base, jstring url, jobjectArray schemes) {
	return static_call(env, NORMALIZE, base, url, DEFAULT_NORMALIZATION_RULES, schemes, NULL);
}

JNI(jstring, normalize_1_1SWIG_11)(JNIEnv *env, jclass cls, jstring base, jstring url) {
	return static_call(env, NORMALIZE, base, url, DEFAULT_NORMALIZATION_RULES, NULL, NULL);
}

JNI(jstring, normalizeCanonicalize_1_1SWIG_10)(JNIEnv *env, jclass cls, jstring base, jstring url, jint rules,
		jobjectArray schemes, jobjectArray keys) {
	return static_call(env, NORMALIZE_CANONICALIZE, base, url, rules, schemes, keys);
}

JNI(jstring, normalizeCanonicalize_1_1SWIG_11)(JNIEnv *env, jclass cls, jstring base, jstring url, jint rules,
		jobjectArray schemes) {
	return static_call(env, NORMALIZE_CANONICALIZE, base, url, rules, schemes, NULL);
}

JNI(jstring, normalizeCanonicalize_1_1SWIG_12)(JNIEnv *env, jclass cls, jstring base, jstring url, jint rules) {
	return static_call(env, NORMALIZE_CANONICALIZE, base, url, rules, NULL, NULL);
}

JNI(jstring, normalizeCanonicalize_1_1SWIG_13)(JNIEnv *env, jclass cls, jstring base, jstring url) {
	return static_call(env, NORMALIZE_CANONICALIZE, base, url, DEFAULT_CANONICALIZATION_RULES, NULL, NULL);
}
