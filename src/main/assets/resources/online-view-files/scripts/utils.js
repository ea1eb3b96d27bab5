// shared helpers of the article text page: none needed yet
