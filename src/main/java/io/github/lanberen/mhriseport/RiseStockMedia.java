/*
 * Decides for convert whether a loose WEM gives way to the PAK bank's copy of the same ID.
 */
package io.github.lanberen.mhriseport;

final class RiseStockMedia {
  /**
   * Returns true only when id is one of the 68 listed IDs and digest exactly equals that ID's
   * Base64 text. Calling equals on the literal makes a null digest return false rather than throw.
   */
  static boolean matches(int id, String digest) {
    // IDs are matched as signed ints. Every listed ID is positive, so an ID that wraps negative
    // falls to default.
    switch (id) {
      case 2055138: return "9jtSz76sOK+1UtMIfqhO256Duw9DLhDOf3C7vfykwfM=".equals(digest);
      case 4409514: return "Qgm41UrXdBESfh1ju/WiB2HFOCA0QuOAeEt2rST6WXM=".equals(digest);
      case 10417981: return "vX+98NjXugL9Dnd+aic0C7l/5UQAUIxcm1gtAQ4Cl+s=".equals(digest);
      case 11654269: return "hXzwo7d6QkSzCGrJEPzi1n33IjOOtWqdIW0n8e/NB4c=".equals(digest);
      case 11834663: return "KgChLxUJiyqI0H0C3OePb912BNwGWWCQTNuveKOUD9w=".equals(digest);
      case 14048466: return "WbDfoURdFd3KVjvowSRghENGhB6fUEczSsqMnSPWDk8=".equals(digest);
      case 14910506: return "4zSAMiBi4rxZ+PI2Q/mZYWhwJHpNjuiSjlcMXOHxh1Q=".equals(digest);
      case 17482468: return "3ut0YPsw2gGiw356ZmJTVOOdeZjyWwmXZNicNQgKRfY=".equals(digest);
      case 27214149: return "xjV54jWtAnj+k6GiMbTFspx2cBy5Fhbdk3J7+BkLrsU=".equals(digest);
      case 27469675: return "o7IOQwLw8eg9SfxFWFSAyX6aH5w6Lsu61eJ5c08oDVw=".equals(digest);
      case 27508924: return "IKLVHxjePb5/oCKCO4o0DdrBOwrNJ4WXOVsVUrpBQ4A=".equals(digest);
      case 35872561: return "jxaERkpbdGd/9jy2MI7lic8D2/pTSHbHvWbuaN3tbRI=".equals(digest);
      case 39058201: return "c5cGl+No7MoGsNE+PcqTPTZyHoZMSijxqZbMP+CxJlk=".equals(digest);
      case 41794173: return "BkDuoy+Pt0BC18bknIUUTN1Zh0CD/wEVGBthETIFUr0=".equals(digest);
      case 42625207: return "SVFOCF0v/vKn6sYQ0xpvqjeM2/oX9zM6INeFilihP9w=".equals(digest);
      case 48404150: return "l22mXJNJTCqRvzgXtWtgKAJ9jO73wyl2axJSY3aZNA0=".equals(digest);
      case 48419645: return "pw2oXcH22qtyz2zQScfuuzKkicYprUszkRdkUIPUeio=".equals(digest);
      case 50573187: return "T6wsEqEgrctlMVxQNwHUsKYtW4BKRapXIbVFyYNJiCc=".equals(digest);
      case 56216859: return "mX7SdZvEoSIywCIq6mevZY0byCDK/Tr4+8XBjc+OwoA=".equals(digest);
      case 56579401: return "vd44nJujnTw0jM4lsEq9sbXxPjnFvGJUi9MwOJ4k1gg=".equals(digest);
      case 58439353: return "VFA1Q2bWpGWJp+Rpu+ny3Bx4u0sE8/rkWoxZ+3y2K2Q=".equals(digest);
      case 62131127: return "coFF7y/B1hVgCpRtHvUvQyzx9pY40jVT7A8gqT40u68=".equals(digest);
      case 66366731: return "6tg/Nt52gqnG+SU9RPtwdn+iCA1tqsEc95eOliPuatM=".equals(digest);
      // This ID shares its digest with 41794173, so the same content counts as stock under either
      // ID.
      case 69492932: return "BkDuoy+Pt0BC18bknIUUTN1Zh0CD/wEVGBthETIFUr0=".equals(digest);
      case 71788684: return "oxpia3uwjbfOsKYfDQtAP5FYxgcUaVxMfnxuACaLGRk=".equals(digest);
      case 73969048: return "HbbTXPMYtp97CeisMBAJ1hgFKP+UxREyjjwLATwzGuw=".equals(digest);
      case 82625493: return "B9OcjAbA3qowkrF583Zza/APoslRI2W14SrDufwpQ/0=".equals(digest);
      case 87944341: return "0bzuuEdfiRzkFTzZnKWirVwb4vUIWmr5egBtX9w0uuw=".equals(digest);
      case 92149300: return "42bz/IeIbkFWQAqzcZ4kYXjHPpZxC7rDoW6tc95MMH4=".equals(digest);
      case 103776968: return "m/zrZ5/+zMTk3c/y1mQaNFIyEC1q1/xytIcB0PIx83E=".equals(digest);
      case 104902397: return "k0+L9rkTQBMHa3FMYNmGVnbtKb6U12Phh8OoM4bGYmc=".equals(digest);
      case 106122662: return "i/onqKQq/OAFzzThH5ySiF3dToeJBBdJp5vM6CP2V2o=".equals(digest);
      case 109067651: return "IrQOSwGftWhDB+6JODZbbH0LtcnF9X/iXUWv5BQySzw=".equals(digest);
      case 118227205: return "/EYEag7rDxCuUdHb4TuvstE/1aQJhcLX92IDNVbUS2g=".equals(digest);
      case 125101388: return "w85W8iLp2MmOKeOcyI1EokBPpvQcbwqAI+eJ+NF0VhQ=".equals(digest);
      case 135684123: return "zWRgnaSn1GpOFJKMA0dl0FpHiibiVdLEwuRo4HP4HDs=".equals(digest);
      case 138901357: return "x7wF1SSOcqCzs8Ji3iJ6bxH83ayFqcDwyCgbqscu9GU=".equals(digest);
      case 156903600: return "Xu1Lmpln01PxQ2ypBhEIyVkPGhTmdFld+6HEBouBZD0=".equals(digest);
      case 184079887: return "BaSF/IyRMejkk6gIEUpqJH/Q00tbey8CcTRmFH8la0E=".equals(digest);
      case 192314150: return "CjxA9ajLInsYd6mx6YBtPSVFoTFZbhiwIWuxCw+tmdM=".equals(digest);
      case 192713901: return "KCdi9dJ2YIx3Xt52jWm5D14v9HEdZjBR3+9hznPvCZc=".equals(digest);
      case 210356580: return "z0w/fuMhLdp7zgCVCDQ4eVVc7ZatEOb0dtMOqoStcuM=".equals(digest);
      case 281217051: return "4YS1Nk9PGcVOxEsr2/enD0uDt82aYwZ43u5w4wxfmWo=".equals(digest);
      case 287673274: return "kUNEBupxoPr887okdAmJ5lNChNIukqHSvF69f5YULfw=".equals(digest);
      case 292918485: return "wT+Prg7mY7Gip+AXaci3Edi+Ul0NjqlXEZtyZaR6728=".equals(digest);
      case 295719882: return "i8HJ5GYROKh7K+akRfOPXsy2Nm7j1iPyYXuy5LC3rYk=".equals(digest);
      case 340389019: return "WtUWY8guoThr+je4BExQdyC+c4BkIO5uHgvRh+MsB6s=".equals(digest);
      case 344386293: return "mIutEXWFF0LRrt9eCysxRzT37Urj88bM7SJeTBDU5zo=".equals(digest);
      case 422544591: return "jqy/sIZCLOK5KON8T12pafWLkxspck7mXnA/ey43U98=".equals(digest);
      case 472600380: return "ZydYZVUuN+GiwiSPBcnWI6ST6w1Z1ewdTc5nre64HsA=".equals(digest);
      case 476602768: return "b7wlC9vO+UXolELeXNojtK2RkdXFg6eibc+EiaX49r4=".equals(digest);
      case 532906513: return "6meuh/9dwNjYRrYLsQV9kppWBNuuFFtVtTgiW6ZoNwA=".equals(digest);
      // Same digest as 58439353.
      case 578697472: return "VFA1Q2bWpGWJp+Rpu+ny3Bx4u0sE8/rkWoxZ+3y2K2Q=".equals(digest);
      // Same digest as 135684123.
      case 581876932: return "zWRgnaSn1GpOFJKMA0dl0FpHiibiVdLEwuRo4HP4HDs=".equals(digest);
      case 584338550: return "i3nCIrjxp8oK8BZPi/uuNBc2Yotf0fat+iZDlwOHtZs=".equals(digest);
      case 601004918: return "Uep3qjXwaYBAB3rRJveC5iDHa79v0Jl6j0DFTIejh24=".equals(digest);
      case 624143262: return "3ri1LyKBu6Ar2VZutJ+yRf6+MCKSgki2V2Za6KbMTxg=".equals(digest);
      case 767878611: return "esnhMqLNgMNhz5CcHl5xh4Z5yCUkAic3wOvzcyvVW3U=".equals(digest);
      case 802838829: return "SpmjuUZUsppQ05rBZs4af0le8CWL5J3QdFX5hopLN8M=".equals(digest);
      case 812083287: return "F6TnwSo1fUdzKbh073zIhz1qAc2a+e4NsghK3u2p8OU=".equals(digest);
      case 825996755: return "rYqOf6rSqBu9iECYiamLR9OfRbNbeYav2OXRrAWjpuI=".equals(digest);
      case 848687500: return "hMxQGdHFhzIXtsuZI2Ee9eYXDYYU11OjR4pVgu5TfOk=".equals(digest);
      case 854616471: return "MMQfNX5xL+KIDKE2A88tmEeeBhUYHa0S35eKRioxUfU=".equals(digest);
      case 857023901: return "OT9tTannyjITVhPpvu0mdHvH56wthCVQs0H6lC+vvCs=".equals(digest);
      case 878988166: return "uZti0Yo5j7wgEBBJQReADSc7fOxspl+OXML2mkOk7hA=".equals(digest);
      case 889571401: return "NMhO7OX9ILS31xjU7AUQHuGsuT08GI7cwkezG8jnppc=".equals(digest);
      case 899185138: return "ZORspIVz/xt/a7Pd+plRgPIw8z9S671UHbfbrIMTmAE=".equals(digest);
      case 931649137: return "1KJmAvDL1EWndH9Fyye6wTR0F5/3qxLFX+h/DkOEj1I=".equals(digest);
      // An unlisted ID is never stock, so convert keeps its loose WEM and requires the offset-20
      // field to match.
      default: return false;
    }
  }
}
