Feature: Site

  Scenario: Title matches
    Given I open "https://www.example.com/"
    Then the title is "Stand-in page of https://www.example.com/"

  Scenario: Title does not match
    Given I open "https://www.example.com/"
    Then the title is "another title"
