/*
 * Maps text match modes to full-text comparison operators; Match and NGGram share FTCompare.MATCH,
 * so getValue alone cannot tell them apart.
 */
package kd.fi.bd.indexing.constant;

import kd.bos.fulltext.FTCompare;

public enum ESTextMatchModeEnum {
    Wildcard(FTCompare.LIKE),
    Match(FTCompare.MATCH),
    NGGram(FTCompare.MATCH);
    private FTCompare value;
    ESTextMatchModeEnum(FTCompare value){
        this.value = value;
    }

    public FTCompare getValue(){
        return this.value;
    }
}
