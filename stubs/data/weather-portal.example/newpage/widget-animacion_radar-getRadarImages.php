{"nameImages": ["../images/radar/10/frame_1.png", "../images/radar/10/frame_2.png", "../images/radar/10/frame_3.png"],
"nameDates": [1797418800000, 1797419100000, 1797419400000]}
