/*
 * Gson binding for a feature's eda object: a language and its type flags.
 */
package com.dorralin.mlops.stats.io;

class Eda {
    String language;
    Types types;
}
