package com.zenvetec.mdscanlite;

// Empty class
public final class Placeholder {
	
}
