package com.belvelia.fragmentparam;

public class FragmentParams {
}
